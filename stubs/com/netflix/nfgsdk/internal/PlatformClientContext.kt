// Stand-in for the maker's platform context: wraps the Android Context that the host hands in.
package com.netflix.nfgsdk.internal

import android.content.Context

class PlatformClientContext(private val context: Context) {
    fun getAndroidContext(): Context = context
}
