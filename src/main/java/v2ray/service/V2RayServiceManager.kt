package v2ray.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object V2RayServiceManager {
    /** Starts the VPN service for the server stored under SELECTED_SERVER; it answers with 31 or 33. */
    fun startV2Ray(context: Context) {
        // A foreground start: the service must call startForeground soon after, which
        // onStartCommand does before anything else.
        ContextCompat.startForegroundService(context, Intent(context, V2RayVpnService::class.java))
    }
}
