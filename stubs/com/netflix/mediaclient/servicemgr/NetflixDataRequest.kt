// Stand-in for the maker's data request: a volley request whose answer is text.
package com.netflix.mediaclient.servicemgr

import com.netflix.android.volley.Request

abstract class NetflixDataRequest(url: String?) : Request<String>(url) {
    override fun parse(data: ByteArray): String = String(data, Charsets.UTF_8)
}
