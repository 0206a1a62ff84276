/*
 * Runs the VPN as a foreground service. onStartCommand reads the chosen server id from "MAIN" and
 * loads that server through MmkvManager. It then builds the tunnel interface from "SETTING"
 * values, starts the core with the JSON that coreConfig assembles, and reports by broadcast
 * through Utils.sendMsg2UI. The tunnel descriptor stays in a field until a failure or onDestroy
 * closes it. startForeground comes before any step that can fail, so the failure path first
 * removes the notification and then stops the service.
 */
package v2ray.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.tencent.mmkv.MMKV
import com.tinypanda.vpn.R
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject
import sail.RemoteNodeInfo
import v2ray.dto.ERoutingMode
import v2ray.dto.ServerConfig
import v2ray.util.MmkvManager
import v2ray.util.Utils
import kotlin.random.Random

/**
 * Opens the tunnel and runs the proxy core with the server stored under SELECTED_SERVER, then answers the
 * launcher: 31 when started, 33 when a step fails, 41 once stopped.
 */
class V2RayVpnService : VpnService() {
    /**
     * Opened lazily in MULTI_PROCESS_MODE, the same way the other readers of "SETTING" open it.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    /**
     * Set only once establish succeeds. The catch closes and clears it; onDestroy closes it.
     */
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val serverId = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")
        val config = serverId?.let { MmkvManager.decodeServerConfig(it) }
        // Called before the try so the foreground start happens on every command. A null config
        // gives a notification with no text.
        startForeground(1, notification(config?.remarks))
        try {
            // An unset id or an unknown server throws here and lands in the catch, which answers
            // 33.
            checkNotNull(config) { "No server chosen" }
            val builder = Builder().setSession(config.remarks).setMtu(1500)
                .addAddress("26.26.26.1", 30).addRoute("0.0.0.0", 0)
                .addDnsServer(setting("pref_vpn_dns", "1.1.1.1"))
            if (settingsStorage.decodeBool("pref_prefer_ipv6", false)) {
                builder.addAddress("da26:2626::1", 126).addRoute("::", 0)
            }
            // Remote config's self-whitelist: the app bypasses the tunnel with the chance PROBABILITY percent.
            if (RemoteNodeInfo.ALLOW_SELF && Random.nextDouble(100.0) < RemoteNodeInfo.PROBABILITY) {
                // nextDouble(100.0) draws from 0 up to, but not including, 100. So PROBABILITY 0
                // never reaches this line, 100 always does, and 20 does on about one start in
                // five.
                builder.addDisallowedApplication(packageName)
            }
            // establish gives null when the app has not been prepared as the VPN app; checkNotNull
            // turns that into the failure path.
            tunnel = checkNotNull(builder.establish()) { "The tunnel was not established" }
            Libv2ray.startLoop(coreConfig(config), Utils.userAssetPath(this))
            // 31 is sent only after every step above has succeeded, including coreConfig's parsing
            // of the port.
            Utils.sendMsg2UI(this, 31)
        } catch (e: Exception) {
            Log.e("V2RayVpnService", "Failed to start the VPN", e)
            // The tunnel may already be open when a later step fails, so it is closed and cleared
            // before the foreground notification is dropped, 33 is sent and the service stops.
            tunnel?.close()
            tunnel = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            Utils.sendMsg2UI(this, 33)
            stopSelf()
        }
        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping, closing and message 41 all depend on the core reporting that it is running;
        // otherwise only the base call runs.
        if (Libv2ray.isRunning) {
            Libv2ray.stopLoop()
            tunnel?.close()
            stopForeground(STOP_FOREGROUND_REMOVE)
            Utils.sendMsg2UI(this, 41)
        }
    }

    /**
     * An empty string counts as unset, so a preference the user cleared falls back to the default.
     */
    private fun setting(key: String, defaultValue: String) =
        settingsStorage.decodeString(key).takeUnless { it.isNullOrEmpty() } ?: defaultValue

    private fun notification(remarks: String?): Notification {
        // Creating a channel with an existing id does not add a second one, so this runs on every
        // start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("vpn", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.app_name)).setContentText(remarks).setOngoing(true).build()
    }

    /** The core's config: a local SOCKS inbound, the server as the proxy outbound, routing per the mode. */
    private fun coreConfig(server: ServerConfig): String {
        // An unset mode defaults to "3". For example, "1" sends only private addresses direct,
        // while any value not listed here falls to the else branch and bypasses both lists.
        val direct = when (setting("pref_routing_mode", ERoutingMode.BYPASS_LAN_MAINLAND.value)) {
            ERoutingMode.GLOBAL_PROXY.value -> listOf()
            ERoutingMode.BYPASS_LAN.value -> listOf("geoip:private")
            ERoutingMode.BYPASS_MAINLAND.value -> listOf("geoip:cn")
            else -> listOf("geoip:private", "geoip:cn")
        }
        val sniffing = JSONObject().put("enabled", settingsStorage.decodeBool("pref_sniffing_enabled", true))
            .put("destOverride", JSONArray(listOf("http", "tls")))
        // toInt throws for a non-numeric port. Since coreConfig is called inside onStartCommand's
        // try, that ends in message 33.
        val inbound = JSONObject().put("tag", "socks").put("protocol", "socks").put("listen", "127.0.0.1")
            .put("port", setting("pref_socks_port", "10808").toInt())
            .put("settings", JSONObject().put("udp", true)).put("sniffing", sniffing)
        val user = JSONObject().put("id", server.id).put("alterId", server.alterId).put("security", "auto")
        val vnext = JSONObject().put("address", server.address).put("port", server.port)
            .put("users", JSONArray().put(user))
        val proxy = JSONObject().put("tag", "proxy").put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
            .put("streamSettings", JSONObject().put("network", server.network).put("security", server.tls))
        val rules = JSONArray()
        // Global mode adds no rule, so all traffic takes the first outbound, which is proxy.
        if (direct.isNotEmpty()) {
            rules.put(JSONObject().put("type", "field").put("outboundTag", "direct").put("ip", JSONArray(direct)))
        }
        // proxy is listed first. The direct freedom outbound is reached only through the rule
        // above.
        return JSONObject().put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
            .put("dns", JSONObject().put("servers", JSONArray().put(setting("pref_vpn_dns", "1.1.1.1"))))
            .put("routing", JSONObject().put("rules", rules)).toString()
    }
}
