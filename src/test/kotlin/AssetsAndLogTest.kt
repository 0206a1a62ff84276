/*
 * Robolectric tests that reach the user assets and logcat screens through the launcher's drawer,
 * as a user would. The assets test answers the file picker with a 2048-byte file from the cache
 * folder and checks the single list row. The logcat test expects a line that the update check logs
 * during launch.
 */
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import v2ray.ui.LogcatActivity
import v2ray.ui.UserAssetActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AssetsAndLogTest {
    @Test
    fun userAssetsListsAndImportsAFile() {
        val launcher = startApp()
        launcher.tapDrawer("User assets")
        val screen = opened(launcher, UserAssetActivity::class.java).get()
        idle()
        screen.window.decorView.find("Import").performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = File(app.cacheDir, "geoip.dat").apply { writeBytes(ByteArray(2048)) }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        val list = screen.window.decorView.all().filterIsInstance<ListView>().single()
        // Formatter gets the same 2048 bytes, so the expected size text uses the same locale
        // format as the screen.
        assertEquals(listOf("geoip.dat  ${Formatter.formatFileSize(screen, 2048)}"),
            (0 until list.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun logcatShowsTheAppsLog() {
        val launcher = startApp()
        launcher.tapDrawer("Logcat")
        val screen = opened(launcher, LogcatActivity::class.java).get()
        val text = screen.window.decorView.all().filterIsInstance<TextView>().joinToString { it.text }
        assertTrue(text.contains("FlexibleUpdateActivity: Failed to check for update"))
    }
}
