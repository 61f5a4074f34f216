package net.rentarex.queue

import android.content.Context
import com.netflix.android.volley.toolbox.BasicNetwork
import com.netflix.android.volley.toolbox.HttpStack

/** The request queue's network: performs each request through its HTTP stack. */
class NetflixNetwork(val context: Context, httpStack: HttpStack) : BasicNetwork(httpStack) {
    companion object {
        @JvmStatic
        fun decode(s: String): String = s
    }
}
