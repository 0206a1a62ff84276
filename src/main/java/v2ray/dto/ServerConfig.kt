package v2ray.dto

import org.json.JSONObject

/** One server of the node list, read from the JSON that its vmess:// link carries. */
class ServerConfig(json: JSONObject) {
    /**
     * optString and optInt never throw: a missing key gives an empty string or 0, and network
     * falls back to tcp.
     */
    val remarks: String = json.optString("ps")
    val address: String = json.optString("add")
    val port: Int = json.optInt("port")
    val id: String = json.optString("id")
    val alterId: Int = json.optInt("aid")
    val network: String = json.optString("net", "tcp")
    val tls: String = json.optString("tls")
}
