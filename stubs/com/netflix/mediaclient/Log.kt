// Stand-in for the maker's logging class: forwards to android.util.Log.
package com.netflix.mediaclient

object Log {
    val isDebugEnabled: Boolean get() = android.util.Log.isLoggable("", android.util.Log.DEBUG)

    private fun text(message: String?, args: Array<out Any?>) = if (args.isEmpty()) "$message" else "$message ${args.joinToString()}"

    fun a(tag: String, message: String?) { android.util.Log.v(tag, "$message") }
    fun verbose(tag: String, message: String?, vararg args: Any?) { android.util.Log.v(tag, text(message, args)) }
    fun debug(tag: String, message: String?, vararg args: Any?) { android.util.Log.d(tag, text(message, args)) }
    fun debug(tag: String, e: Throwable?, message: String?) { android.util.Log.d(tag, message, e) }
    fun debugException(tag: String, e: Throwable?, message: String?) = debug(tag, e, message)
    fun info(tag: String, message: String?) { android.util.Log.i(tag, "$message") }
    fun warn(tag: String, message: String?) { android.util.Log.w(tag, "$message") }
    fun error(tag: String, message: String?) { android.util.Log.e(tag, "$message") }
    fun fatal(tag: String, message: String?, vararg args: Any?) { android.util.Log.wtf(tag, text(message, args)) }
    fun logException(tag: String, e: Throwable?, message: String?) { android.util.Log.e(tag, message, e) }
    fun getStackTraceString(e: Throwable?): String = android.util.Log.getStackTraceString(e)
}
