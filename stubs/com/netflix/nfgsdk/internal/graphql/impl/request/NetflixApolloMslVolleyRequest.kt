// Stand-in for the maker's GraphQL MSL request: an MSL request with its own header map.
package com.netflix.nfgsdk.internal.graphql.impl.request

import com.netflix.mediaclient.service.msl.volley.MSLVolleyRequest

abstract class NetflixApolloMslVolleyRequest(url: String?) : MSLVolleyRequest(url) {
    private val headers = HashMap<String, String>()

    fun getHeaderMap(): MutableMap<String, String> = headers
}
