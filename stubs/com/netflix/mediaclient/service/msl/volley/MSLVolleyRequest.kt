// Stand-in for the maker's MSL volley request: a data request that carries the agents and MSL context it is sent with.
package com.netflix.mediaclient.service.msl.volley

import android.os.Handler
import com.netflix.mediaclient.service.msl.MSLUserCredentialRegistry
import com.netflix.mediaclient.servicemgr.NetflixDataRequest

abstract class MSLVolleyRequest(url: String?) : NetflixDataRequest(url) {
    var mslContext: Any? = null
    var requestManager: Any? = null
    var serviceAgent: Any? = null
    var userAgent: Any? = null
    var licenseAgent: Any? = null
    var playbackAgent: Any? = null
    var handler: Handler? = null
    var credentialRegistry: MSLUserCredentialRegistry? = null

    open fun onManagerAttached() {}
    open fun onAgentsAttached() {}
}
