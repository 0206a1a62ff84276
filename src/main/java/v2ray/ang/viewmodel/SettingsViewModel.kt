/*
 * Copies changes from the default shared preferences into a multi-process MMKV store named
 * SETTING, keeping each value's type and giving each key a fallback default. Copying starts only
 * after startListenPreferenceChange registers this view model as the listener, and onCleared
 * unregisters it. Keys not listed in the when are ignored.
 */
package v2ray.ang.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import com.tencent.mmkv.MMKV
import v2ray.dto.ERoutingMode

class SettingsViewModel(application: Application) : AndroidViewModel(application),
    SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Opened lazily on the first copied change; multi-process mode lets other processes read what
     * is written here.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }


    fun startListenPreferenceChange() {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCleared() {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
            .unregisterOnSharedPreferenceChangeListener(this)
        Log.i("com.tinypanda.vpn", "Settings ViewModel is cleared")
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d("com.tinypanda.vpn", "Observe settings changed: $key")
        when (key) {
            "pref_mode",
            "pref_language",
            "pref_vpn_dns",
            "pref_routing_domain_strategy",
            "pref_v2ray_routing_agent",
            "pref_v2ray_routing_blocked",
            "pref_v2ray_routing_direct",
            "pref_socks_port",
            "pref_http_port",
            "pref_local_dns_port",
            "pref_core_loglevel",
            "pref_remote_dns",
            "pref_domestic_dns" -> {
                // Plain string settings fall back to an empty string when the key has no value.
                settingsStorage?.encode(key, sharedPreferences.getString(key, ""))
            }

            "pref_routing_mode" -> {
                // Routing mode alone defaults to the BYPASS_LAN_MAINLAND value rather than an
                // empty string.
                settingsStorage?.encode(key, sharedPreferences.getString(key, ERoutingMode.BYPASS_LAN_MAINLAND.value))
            }

            "pref_prefer_ipv6",
            "pref_local_dns_enabled",
            "pref_per_app_proxy",
            "pref_allow_insecure",
            "pref_fake_dns_enabled",
            "pref_proxy_sharing_enabled",
            "pref_confirm_remove",
            "pref_speed_enabled",
            "pref_bypass_apps" -> {
                // These switches default to off when missing.
                settingsStorage?.encode(key, sharedPreferences.getBoolean(key, false))
            }

            "pref_sniffing_enabled" -> {
                // Sniffing is the one switch that defaults to on.
                settingsStorage?.encode(key, sharedPreferences.getBoolean(key, true))
            }

            "pref_per_app_proxy_set" -> {
                // The per-app proxy selection is stored as a whole set, which is empty when
                // absent.
                settingsStorage?.encode(key, sharedPreferences.getStringSet(key, setOf()))
            }
        }
    }
}
