// Stand-in for Firebase Analytics (runs only with the maker's project credentials): logs each event.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FA", "Logging event: $name ${params?.keySet()?.associateWith { params.getString(it) }}")
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
