/*
 * Drives the launcher under Robolectric through the helpers in Launch.kt. The tests cover start-up
 * state and ad frames, drawer navigation, back handling, remote config, the in-app update and the
 * ShowAdHelper pools. RemoteNodeInfo and ShowAdHelper are singletons, so a test sets or clears the
 * fields it checks before relying on them.
 */
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.core.view.GravityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import sail.LanuchActivity
import sail.LoadAdInterFace
import sail.RemoteNodeInfo
import sail.ShowAdHelper
import v2ray.ui.LogcatActivity
import v2ray.ui.SettingsActivity
import v2ray.ui.UserAssetActivity

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /** The README's start command runs this: it prints what the launcher screen shows. */
    @Test
    fun launch() {
        val activity = startApp()
        // Prints the view tree through screen, one line per view, indented by depth.
        println(screen(activity.window.decorView))
        val binding = activity.binding
        assertEquals("VPN:OFF", binding.tvToggleStatus.text)
        // The version line joins the app's version with the core's version from
        // SpeedtestUtil.libVersion.
        assertEquals("v1.5.3 (stand-in core 1.0)", binding.version.text)
        // The switch stays disabled until a server is chosen; ServerListTest covers the enabling.
        assertFalse(binding.switcher.isEnabled)
        // Either a banner or a native template counts as the first child, whichever the pools
        // supplied at start-up.
        for (frame in listOf(binding.adFrame, binding.adFrame2)) {
            assertTrue(frame.getChildAt(0) is AdView || frame.getChildAt(0) is TemplateView)
        }
        // The ads preloaded into the pools fill the frames of the next launcher with native template views.
        val next = startApp().binding
        assertTrue(next.adFrame.getChildAt(0) is TemplateView && next.adFrame2.getChildAt(0) is TemplateView)
    }

    @Test
    fun drawerOpensScreensAndTheBrowserAndCloses() {
        val activity = startApp()
        val screens = mapOf("Settings" to SettingsActivity::class.java, "User assets" to UserAssetActivity::class.java,
            "Logcat" to LogcatActivity::class.java)
        for ((title, screen) in screens) {
            activity.tapDrawer(title)
            // nextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent from its own tap.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START))
        }
        val pages = mapOf("Privacy policy" to "https://app-site.example/privacy-policy.html",
            "GitHub" to "https://github.com/example-dev/example-app",
            "Issues" to "https://github.com/example-dev/example-app/issues")
        for ((title, page) in pages) {
            activity.tapDrawer(title)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(page), intent.data)
            // A pooled interstitial is shown on the way out.
            assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        }
    }

    @Test
    fun backClosesTheDrawerFirstThenAsksAndMovesTheTaskBack() {
        val activity = startApp()
        activity.binding.drawerLayout.openDrawer(GravityCompat.START)
        activity.settleDrawer()
        activity.onBackPressed()
        activity.settleDrawer()
        assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START))
        assertFalse(ShadowDialog.getLatestDialog() is MaterialDialog)

        // With the drawer closed, a back key press opens the exit dialog. The negative answer
        // keeps the task in front; the positive one moves it back.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        answerDialog(agree = false)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        answerDialog(agree = true)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun remoteConfigUpdatesTheNodeInfoAndLogsIt() {
        // These values are set before start so the fetched remote config must overwrite them: 0.0
        // becomes 80.0 and true becomes false.
        RemoteNodeInfo.PROBABILITY = 0.0
        RemoteNodeInfo.ALLOW_SELF = true
        // An empty list shows that the nine links below come from the fetched config.
        RemoteNodeInfo.NODE_INFO = ""
        startApp()
        assertEquals(80.0, RemoteNodeInfo.PROBABILITY, 0.0)
        assertFalse(RemoteNodeInfo.ALLOW_SELF)
        assertEquals(9, org.json.JSONObject(RemoteNodeInfo.NODE_INFO).getJSONArray("node_info").length())
        // The FA log line must mention the self-whitelist setting and a proxy probability of 20.0.
        assertTrue(ShadowLog.getLogsForTag("FA").any { "自身白名单设置" in it.msg && "代理概率：20.0" in it.msg })
    }

    @Test
    fun availableUpdateIsStartedAndADownloadedOneOffersInstall() {
        val fake = FakeAppUpdateManager(app)
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val controller = Robolectric.buildActivity(LanuchActivity::class.java, intent)
        // appUpdateManager$delegate is the backing field Kotlin generates for a by-lazy property.
        // Swapping it before setup means the launcher's first update check uses the fake, with its
        // flexible update of version code 2.
        ReflectionHelpers.setField(controller.get(), "appUpdateManager\$delegate", lazyOf(fake))
        val activity = controller.setup().get()
        idle()
        assertTrue(fake.isConfirmationDialogVisible)

        // Walking the fake through acceptance, download start and completion makes the launcher
        // show "Update downloaded!" with an Install action. Tapping Install starts the install.
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        idle()
        activity.window.decorView.find("Update downloaded!")
        activity.window.decorView.find("Install").performClick()
        idle()
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun adsPreloadAndFailedLoadsRetryWithBackoff() {
        val activity = startApp()
        // Start-up preloads one native ad and one native banner ad.
        assertNotNull(ShowAdHelper.get().showNativeAdView())
        assertNotNull(ShowAdHelper.get().showNativeBannerAdView())

        // The list is cleared so that its only entry afterwards comes from the failing load below.
        ShowAdHelper.get().interstitialAdIdleList.clear()
        // A malformed unit id fails to load. The unit goes back to the idle list and
        // retryLoadAdDelay becomes 1.
        activity.loadInterstitialAd("malformed")
        idle()
        assertEquals(listOf("malformed"), ShowAdHelper.get().interstitialAdIdleList)
        assertEquals(1, activity.retryLoadAdDelay)
        // At delay 1, the retry is due 4 s after the failure: 3 s is too early, and one more
        // second reaches it.
        idle(3)
        assertEquals(1, activity.retryLoadAdDelay)
        idle(1)
        // 4 s later the unit was taken from the idle list, failed again and waits 16 s now.
        assertEquals(2, activity.retryLoadAdDelay)
        assertEquals(listOf("malformed"), ShowAdHelper.get().interstitialAdIdleList)
    }

    @Test
    fun interstitialQueueShowsPriorityUnitsFirstAndReloadsTheOldestIdleUnit() {
        val activity = startApp()
        val priority = "ca-app-pub-0000000000000000/PRIORITY_AD_UNIT_2"
        // The priority unit's ad goes into the queue; afterwards the idle list is reset to hold
        // only "A".
        activity.loadInterstitialAd(priority)
        idle()
        val helper = ShowAdHelper.get()
        helper.interstitialAdIdleList.apply { clear(); add("A") }
        val reloaded = mutableListOf<String>()
        val loader = object : LoadAdInterFace {
            override fun loadInterstitialAd(adUnitId: String) { reloaded.add(adUnitId) }
            override fun loadNativeAdView(unitId: String) {}
            override fun loadNativeBannerAdView(unitId: String) {}
        }
        // Shows the priority ad, whose unit id becomes the dialog's message. It asks the loader to
        // reload "A", the oldest idle unit, and puts the shown unit into the idle list.
        helper.showInterstitialAd(activity, loader)
        assertEquals(priority, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(listOf("A"), reloaded)
        assertEquals(listOf(priority), helper.interstitialAdIdleList)
    }
}
