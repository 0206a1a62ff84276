import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sail.LanuchActivity

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launch() {
        val activity = launch<LanuchActivity>().get()
        idle(1)
        println(screen(activity.window.decorView))
        assertEquals("VPN:OFF", activity.binding.tvToggleStatus.text)
    }
}
