/*
 * Hosts the preference fragment built from pref_settings. Each onCreate, including one after
 * recreation, starts the view model's listener for preference changes.
 */
package v2ray.ui

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceFragmentCompat
import com.tinypanda.vpn.R
import v2ray.ang.viewmodel.SettingsViewModel

/** The settings screen; SettingsViewModel mirrors each change into "SETTING". */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewModelProvider(this).get(SettingsViewModel::class.java).startListenPreferenceChange()
        // The fragment is added only on a first creation. After recreation, the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey)
        }
    }
}
