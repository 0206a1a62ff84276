/*
 * Checks the server list opened from the launcher's card. Its rows come from
 * RemoteNodeInfo.NODE_INFO, a chosen row shows on the launcher and enables the switch, and links
 * that fail to decode are dropped.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sail.RemoteNodeInfo
import sail.LanuchActivity

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    private fun servers(activity: LanuchActivity): List<String> {
        val list = activity.openServerList()
        return (0 until list.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun chosenServerIsShownAndEnablesTheSwitch() {
        val activity = startApp()
        val names = servers(activity)
        assertEquals(9, names.size)
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA Germany-01", names[0])
        activity.chooseServer(4)
        assertEquals(names[4], activity.binding.tvSelect.text)
        assertTrue(activity.binding.switcher.isEnabled)
    }

    @Test
    fun linkThatDoesNotDecodeIsLeftOut() {
        val activity = startApp()
        val good = org.json.JSONObject(RemoteNodeInfo.NODE_INFO).getJSONArray("node_info").getString(0)
        // importNodes drops the two links it cannot decode, so only the good link's server
        // remains.
        RemoteNodeInfo.NODE_INFO = """{"node_info": ["vmess://not base64!", "vmess://bm90IGpzb24=", "$good"]}"""
        assertEquals(listOf("\uD83C\uDDE9\uD83C\uDDEA Germany-01"), servers(activity))
    }
}
