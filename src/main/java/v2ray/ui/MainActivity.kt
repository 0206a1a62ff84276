package v2ray.ui

import android.os.Bundle
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.ListView
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import sail.RemoteNodeInfo
import v2ray.dto.ServerConfig
import v2ray.util.MmkvManager
import v2ray.util.Utils
import java.util.UUID

/** The server list: a tap stores the choice and tells the launcher with message 70. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The node list is re-imported each time this screen opens, so stored servers follow the
        // latest remote config.
        val servers = importNodes(RemoteNodeInfo.NODE_INFO)
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, servers.map { it.remarks })
        listView.setOnItemClickListener { _, _, position, _ ->
            MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("SELECTED_SERVER", servers[position].id)
            // 70 tells the launcher a server was chosen; it then shows the name and enables the
            // switch.
            Utils.sendMsg2UI(this, 70)
            finish()
        }
        setContentView(listView)
    }

    private class Server(val id: String, val remarks: String)

    /** Stores each vmess:// link of the node list under an id made from the link; one that does not decode is left out. */
    private fun importNodes(nodeInfo: String): List<Server> {
        /**
         * A node list that is not JSON or lacks node_info throws here, not per link.
         */
        val links = JSONObject(nodeInfo).getJSONArray("node_info")
        return (0 until links.length()).mapNotNull { i ->
            val link = links.getString(i)
            try {
                // A payload that is not Base64 or not JSON throws, maps to null and is left out.
                val json = JSONObject(String(Base64.decode(link.removePrefix("vmess://"), Base64.DEFAULT)))
                // A name-based UUID: the same link gives the same id on every import, so
                // re-imports overwrite rather than add.
                val id = UUID.nameUUIDFromBytes(link.toByteArray()).toString()
                MmkvManager.encodeServerConfig(id, json.toString())
                Server(id, ServerConfig(json).remarks)
            } catch (e: Exception) {
                null
            }
        }
    }
}
