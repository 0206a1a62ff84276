// Stand-in for the proxy core (a native library, not served): it checks the config it is given and keeps
// its running state; it connects nowhere.
package libv2ray

import org.json.JSONObject
import java.io.File

object Libv2ray {
    var isRunning = false
        private set
    var config = ""
        private set

    /**
     * A fixed text, not the core's version.
     */
    fun checkVersionX() = "stand-in core 1.0"

    fun startLoop(configText: String, assetPath: String) {
        val vnext = JSONObject(configText).getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        require(vnext.optString("address").isNotEmpty() && vnext.optInt("port") > 0) { "No proxy outbound address and port" }
        require(File(assetPath).isDirectory) { "No asset folder $assetPath" }
        config = configText
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }
}
