package v2ray.util

import com.tencent.mmkv.MMKV
import org.json.JSONObject
import v2ray.dto.ServerConfig

/**
 * Servers are kept as their link's JSON text, keyed by id, and parsed on each read.
 */
object MmkvManager {
    /**
     * A getter: the handle is looked up on each use, not held.
     */
    private val serverStorage get() = MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE)

    /** Stores a server, given as the JSON text of its vmess:// link, under its id. */
    fun encodeServerConfig(guid: String, config: String) = serverStorage.encode(guid, config)

    /** The server stored under this id, or null for an unknown id. */
    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { ServerConfig(JSONObject(it)) }
}
