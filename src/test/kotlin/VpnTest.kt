import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningServiceInfo
import com.tencent.mmkv.MMKV
import com.tinypanda.vpn.R
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import sail.LanuchActivity
import sail.RemoteNodeInfo
import stubs.ShadowVpnBuilder
import v2ray.dto.ERoutingMode
import v2ray.service.V2RayVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * A getter, so each use reopens the "MAIN" store rather than holding one instance.
     */
    private val main get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)

    /** Switches on and agrees, then answers the VPN consent screen with this result. */
    private fun LanuchActivity.switchOn(consent: Int = Activity.RESULT_OK) {
        binding.switcher.isChecked = true
        answerDialog(agree = true)
        // The notification permission request comes before the consent screen.
        val request = generateSequence { shadowOf(this).nextStartedActivityForResult }.first { it.requestCode == 1 }
        // Delivers the consent answer back to the activity against the intent it started.
        shadowOf(this).receiveResult(request.intent, consent, null)
        idle()
    }

    /** Starts the service that the app asked for, as the system would, and lists it as running. */
    private fun startRequestedService(): ServiceController<V2RayVpnService> {
        // Takes the earliest recorded start request; with none recorded, reading its component
        // fails the test.
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component!!.className)
        // Listed as running so that a lookup of running services through ActivityManager finds it.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(listOf(RunningServiceInfo().apply { service = intent.component }))
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, on the app's own
        // intent.
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1).also { idle() }
    }

    private fun LanuchActivity.startVpn(): ServiceController<V2RayVpnService> {
        chooseServer()
        switchOn()
        return startRequestedService()
    }

    @Test
    fun switchingOnStartsTheVpn() {
        // A flag left true by a service that was killed does not keep the next start from running.
        main.encode("KEY_IS_RUNNING", true)
        val activity = startApp()
        val service = activity.startVpn()
        assertEquals("VPN:ON", activity.binding.tvToggleStatus.text)
        assertTrue(main.decodeBool("KEY_IS_RUNNING") && Libv2ray.isRunning)
        // The dialog is still up right after the start and is gone only after further idling.
        assertTrue(activity.dialog.isShowing)
        idle(3)
        assertFalse(activity.dialog.isShowing)
        service.destroy()
    }

    @Test
    fun switchingOffStopsTheVpn() {
        val activity = startApp()
        val service = activity.startVpn()
        activity.binding.switcher.isChecked = false
        answerDialog(agree = true)
        // Robolectric only records the stop request, so the test destroys the service itself
        // before checking the off state.
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertEquals("VPN:OFF", activity.binding.tvToggleStatus.text)
        assertFalse(main.decodeBool("KEY_IS_RUNNING") || Libv2ray.isRunning)
        assertEquals(app.getString(R.string.select_location), activity.binding.tvSelect.text)
        // After the stop, the location label is back to its prompt and the switch is disabled.
        assertFalse(activity.binding.switcher.isEnabled)
    }

    @Test
    fun disagreeingOrRefusingConsentStartsNothing() {
        val activity = startApp()
        activity.chooseServer()
        activity.binding.switcher.isChecked = true
        // Disagreeing unchecks the switch; the second attempt agrees but cancels the VPN consent.
        answerDialog(agree = false)
        assertFalse(activity.binding.switcher.isChecked)
        activity.switchOn(consent = Activity.RESULT_CANCELED)
        assertFalse(activity.binding.switcher.isChecked)
        // Neither path asked for the service.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("VPN:OFF", activity.binding.tvToggleStatus.text)
    }

    @Test
    fun serverTheCoreRefusesEndsWithTheSwitchOff() {
        val activity = startApp()
        val link = "vmess://" + android.util.Base64.encodeToString("""{"ps":"No address"}""".toByteArray(), 0)
        RemoteNodeInfo.NODE_INFO = """{"node_info": ["$link"]}"""
        activity.chooseServer()
        activity.switchOn()
        startRequestedService()
        // Once the core refuses, the switch is off and the core is not running.
        assertFalse(activity.binding.switcher.isChecked || Libv2ray.isRunning)
        assertEquals("VPN:OFF", activity.binding.tvToggleStatus.text)
        idle(2)
        assertFalse(activity.dialog.isShowing)
    }

    @Test
    fun coreConfigFollowsTheSettingsAndTheSelfWhitelist() {
        val activity = startApp()
        val settings = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        // Starts the service without the activity's intent and parses the config the core last
        // accepted, destroying the service afterwards.
        fun start(): JSONObject {
            activity.chooseServer()
            val service = Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
            assertTrue(Libv2ray.isRunning)
            return JSONObject(Libv2ray.config).also { service.destroy() }
        }
        // Reads the builder's private config from the last establish(); the list is null when no
        // app was disallowed.
        fun disallowedApps(): List<String>? =
            ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(ShadowVpnBuilder.last, "mConfig"), "disallowedApplications")

        settings.encode("pref_socks_port", "10900")
        settings.encode("pref_routing_mode", ERoutingMode.BYPASS_LAN.value)
        var config = start()
        // The first inbound listens on the port stored as the string "10900".
        assertEquals(10900, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        // Bypass LAN makes the first routing rule send private addresses direct.
        assertEquals("""["geoip:private"]""",
            config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getJSONArray("ip").toString())
        assertNull(disallowedApps())

        // An emptied port falls back to the default; with ALLOW_SELF the app may bypass the tunnel.
        settings.encode("pref_socks_port", "")
        settings.encode("pref_routing_mode", ERoutingMode.GLOBAL_PROXY.value)
        RemoteNodeInfo.ALLOW_SELF = true
        RemoteNodeInfo.PROBABILITY = 100.0
        config = start()
        // An empty port string gives 10808.
        assertEquals(10808, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        // Global proxy adds no routing rules.
        assertEquals(0, config.getJSONObject("routing").getJSONArray("rules").length())
        // With ALLOW_SELF, the app's own package is the only disallowed app.
        assertEquals(listOf(app.packageName), disallowedApps())
    }
}
