// Stand-in for Firebase's app registry (Firebase runs only with the maker's project credentials): keeps the
// application context that the other Firebase stand-ins read.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context) = FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance() = checkNotNull(instance) { "Default FirebaseApp is not initialized" }
    }
}
