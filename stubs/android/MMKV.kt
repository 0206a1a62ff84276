// Stand-in for Tencent's MMKV (the served one loads Android-only native code): each id's values are kept
// in the app's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {
    fun encode(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    fun encode(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    fun encode(key: String, value: Set<String>?) = preferences.edit().putStringSet(key, value).apply()
    fun decodeString(key: String): String? = preferences.getString(key, null)
    fun decodeBool(key: String, defaultValue: Boolean = false) = preferences.getBoolean(key, defaultValue)
    fun remove(key: String) = preferences.edit().remove(key).apply()

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int) = MMKV(context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE))
    }
}
