// Stand-in for the maker's HTTPS volley request: sent to the API endpoint of the auth helper it is given.
package com.netflix.mediaclient.service.webclient.volley

import auth.AuthHelper
import com.netflix.mediaclient.servicemgr.NetflixDataRequest

abstract class HttpsVolleyRequest : NetflixDataRequest(null) {
    var playbackAgent: Any? = null
    var serviceAgent: Any? = null
    var userAgent: Any? = null

    fun attachAuthHelper(authHelper: AuthHelper) {
        url = authHelper.endpoint().toString()
    }
}
