// Stand-in for the maker's user agent: the agent that hands out MSL user credential registries.
package com.netflix.mediaclient.service.user

import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.msl.MSLUserCredentialRegistry

interface UserAgent : Agent {
    fun getMSLUserCredentialRegistry(userId: String?): MSLUserCredentialRegistry
    fun getMSLUserCredentialRegistry(): MSLUserCredentialRegistry
}
