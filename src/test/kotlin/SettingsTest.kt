/*
 * Tests the settings screen and Utils.getLocale against the "SETTING" MMKV store. The first test
 * opens the screen from the drawer, checks the preference keys in order, then changes the port and
 * the language through the fragment. A fresh launcher then shows Chinese text. The second test
 * writes pref_language directly and reads the locale back.
 */
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import v2ray.ui.SettingsActivity
import v2ray.util.Utils
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The getter opens the store on each use, so every read sees the latest writes.
     */
    private val settings get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)

    @Test
    fun settingsAreMirroredAndTheLanguageApplies() {
        val launcher = startApp()
        launcher.tapDrawer("Settings")
        val screen = opened(launcher, SettingsActivity::class.java).get()
        val fragment = screen.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        val keys = (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it).key }
        assertEquals(listOf("pref_language", "pref_routing_mode", "pref_socks_port", "pref_vpn_dns",
            "pref_sniffing_enabled", "pref_prefer_ipv6"), keys)

        fragment.findPreference<EditTextPreference>("pref_socks_port")!!.text = "10900"
        // The value appears in "SETTING" right after the setter, so the mirroring finishes before
        // the setter returns.
        assertEquals("10900", settings.decodeString("pref_socks_port"))

        fragment.findPreference<ListPreference>("pref_language")!!.value = "zh-rCN"
        // Only a new launcher picks up the language, so its card text is checked in Chinese.
        assertEquals("选择位置", startApp().binding.tvSelect.text)
    }

    @Test
    fun localeFollowsTheLanguageSettingElseTheDevice() {
        val context = RuntimeEnvironment.getApplication()
        // With pref_language unset, and again with "auto", getLocale falls back to the device's
        // first locale.
        assertEquals(context.resources.configuration.locales[0], Utils.getLocale(context))
        settings.encode("pref_language", "auto")
        assertEquals(context.resources.configuration.locales[0], Utils.getLocale(context))
        settings.encode("pref_language", "en")
        assertEquals(Locale.ENGLISH, Utils.getLocale(context))
        settings.encode("pref_language", "zh-rCN")
        assertEquals(Locale.SIMPLIFIED_CHINESE, Utils.getLocale(context))
    }
}
