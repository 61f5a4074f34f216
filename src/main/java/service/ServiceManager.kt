package service

import agent.BaseAgent
import com.netflix.nfgsdk.internal.PlatformClientContext
import config.Endpoint
import http.DefaultHttpClient
import http.HttpClient
import status.AgentDescriptors
import java.net.URL

/** The service agent: the HTTP client and the endpoint that licence requests go to. */
class ServiceManager(context: PlatformClientContext, url: URL) : BaseAgent(context, emptyList<Any>()) {
    @JvmField val httpClient: HttpClient = DefaultHttpClient()
    @JvmField val endpoint = Endpoint(url, null, Endpoint.Descriptor(url.path))

    override fun startSession() = initCompleted(AgentDescriptors.success)
}
