/*
 * Initializes MMKV storage and Firebase in Application.onCreate, before the app's activities and
 * services read them.
 */
package sail

import android.app.Application
import com.google.firebase.FirebaseApp
import com.tencent.mmkv.MMKV

class VpnApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        FirebaseApp.initializeApp(this)
    }
}
