// Stand-ins for the maker's utility classes: preferences, strings, network state, base64, MSL error codes, server clock.
package com.netflix.mediaclient.util

import android.content.Context
import android.net.ConnectivityManager
import message.ErrorResponseHeader

object PrefsStore {
    @Suppress("DEPRECATION")
    private fun prefs(context: Context) = android.preference.PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic fun getString(context: Context, key: String, defaultValue: String?): String? = prefs(context).getString(key, defaultValue)
    @JvmStatic fun getInt(context: Context, key: String, defaultValue: Int): Int = prefs(context).getInt(key, defaultValue)
    @JvmStatic fun putString(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()
    @JvmStatic fun putLong(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()
}

object StringUtils {
    @JvmStatic fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
    @JvmStatic fun isNullOrEmpty(s: String?): Boolean = s.isNullOrEmpty()
}

object NetworkUtils {
    @Suppress("DEPRECATION")
    @JvmStatic fun isOffline(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected != true
}

object Base64Util {
    @JvmStatic fun decode(s: String): ByteArray = java.util.Base64.getMimeDecoder().decode(s)
}

object MslErrorCodes {
    /** Whether the error answer carries the given internal code. */
    @JvmStatic fun matches(error: ErrorResponseHeader?, code: Int): Boolean = error?.internalCode == code
}

/** The server's time and the local time at which it was read, in milliseconds. */
object ServerClock {
    @Volatile var serverTime = 0L
    @Volatile var localTime = 0L
}
