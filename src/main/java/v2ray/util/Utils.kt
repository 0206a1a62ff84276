package v2ray.util

import android.content.Context
import android.content.Intent
import com.tencent.mmkv.MMKV
import v2ray.service.V2RayVpnService
import java.io.File
import java.util.Locale

/**
 * In getLocale, an unknown or missing pref_language, including auto, falls to the device's first
 * locale.
 */
object Utils {
    /** The locale that pref_language in "SETTING" names; the device's own for automatic. */
    fun getLocale(context: Context): Locale =
        when (MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).decodeString("pref_language")) {
            "en" -> Locale.ENGLISH
            "zh-rCN" -> Locale.SIMPLIFIED_CHINESE
            else -> context.resources.configuration.locales[0]
        }

    /** The service answers the launcher with message 41 once it has stopped. */
    fun stopVService(context: Context) {
        // Stopping runs the service's onDestroy, which sends 41 only if the core was running.
        context.stopService(Intent(context, V2RayVpnService::class.java))
    }

    /** The core's asset folder, which the user assets screen manages. */
    fun userAssetPath(context: Context): String = File(context.filesDir, "assets").apply { mkdirs() }.path

    /** Sends the launcher's status broadcast with this key (see LanuchActivity's receiver). */
    fun sendMsg2UI(context: Context, key: Int) {
        // setPackage keeps the broadcast inside this app; the launcher's receiver listens for this
        // action.
        context.sendBroadcast(
            Intent("com.v2ray.ang.action.activity").setPackage(context.packageName).putExtra("key", key)
        )
    }
}
