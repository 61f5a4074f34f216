/*
 * Routes outgoing requests into a Volley-style request queue and attaches the agents, session and
 * credentials each one needs before it is sent. MSL requests depend on the DRM agent: while it is
 * not ready they wait in pendingRequests, and readyListener, registered in startSession, resubmits
 * them through enqueueRequest. HTTPS requests instead get a retry policy, the playback, service
 * and user agents, and the shared authHelper. startSession must run first, because it is the only
 * place that sets requestQueue and graphQLRepository; it also sets the download bandwidth limit
 * from a stored config index.
 */
package net.rentarex.queue

import agent.AgentBase
import android.os.Handler
import android.os.Looper
import apollo.ApolloNetworkAdapter
import apollo.ApolloRequestHandler
import auth.AuthHelper
import auth.PlaybackAgent
import com.netflix.android.volley.CacheDispatcher
import com.netflix.android.volley.DefaultRetryPolicy
import com.netflix.android.volley.ExecutorDelivery
import com.netflix.android.volley.Request
import com.netflix.android.volley.RequestQueue
import com.netflix.android.volley.toolbox.BasicNetwork
import com.netflix.android.volley.toolbox.ControlledInputStream
import com.netflix.android.volley.toolbox.NoCache
import com.netflix.mediaclient.Log
import com.netflix.mediaclient.service.Agent
import com.netflix.mediaclient.service.msl.MSLUserCredentialRegistry
import com.netflix.mediaclient.service.msl.volley.MSLVolleyRequest
import com.netflix.mediaclient.service.user.UserAgent
import com.netflix.mediaclient.service.webclient.volley.HttpsVolleyRequest
import com.netflix.mediaclient.servicemgr.NetflixDataRequest
import com.netflix.mediaclient.util.PrefsStore
import com.netflix.mediaclient.util.StringUtils
import com.netflix.nfgsdk.internal.PlatformClientContext
import com.netflix.nfgsdk.internal.graphql.api.GraphQLRepository
import com.netflix.nfgsdk.internal.graphql.impl.request.NetflixApolloMslVolleyRequest
import config.ClientConfig
import config.ClientConfigImpl
import config.RequestDispatcherFactory
import drm.DrmAgent
import drm.license.LicenseAgent
import graphql.GraphQLRepositoryImpl
import http.NetflixHttpStack
import ratelimit.ConfigTableHolder
import services.ServiceAgent
import status.AgentDescriptors
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.min

class NetflixRequestManager(platformClientContext: PlatformClientContext, agentList: List<Agent?>, clientConfig: ClientConfigImpl) : AgentBase(platformClientContext, agentList), RequestManagerAgent {

	/**
	 * Passed to NetflixHttpStack when startSession builds the network layer.
	 */
	@JvmField
	val clientConfig: ClientConfig = clientConfig

	@JvmField
	var graphQLRepository: GraphQLRepositoryImpl? = null

	@JvmField
	var requestQueue: RequestQueue? = null

	/**
	 * Read both for HTTPS retry policies and, through the agent provider, for MSL requests.
	 */
	@JvmField
	val timeoutMs: Int = 10000

	/**
	 * One instance shared by every HTTPS request and used for the GraphQL endpoint in
	 * startSession.
	 */
	@JvmField
	val authHelper = AuthHelper(platformClientContext)

	/**
	 * Synchronized because readyListener reads and clears it from outside this class's monitor.
	 */
	@JvmField
	val pendingRequests: MutableList<MSLVolleyRequest> = Collections.synchronizedList(ArrayList<MSLVolleyRequest>())

	@JvmField
	val agentName: String = NetflixNetwork.decode("")

	@JvmField
	val readyListener = RequestQueueAgentListener(this)

	/**
	 * Hands a request to the queue. MSL requests are held back while the DRM agent is not ready.
	 *
	 * @return whether the request was handed to the queue
	 */
	@Synchronized
	fun enqueueRequest(request: NetflixDataRequest?): Boolean {
		// A null request is logged and rejected without touching the queue.
		if (request == null) {
			Log.warn(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
			return false
		}

		if (request is MSLVolleyRequest) {
			val drmAgent = getAgentProvider().getAgent(DrmAgent::class.java) as DrmAgent
			// A request held here returns false and is sent only when readyListener calls this
			// method again; if the agent fails, the listener clears the list instead.
			if (!(drmAgent as AgentBase).isReady) {
				Log.warn(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
				pendingRequests.add(request)
				return false
			}
			Log.debug(NetflixNetwork.decode(""), NetflixNetwork.decode("") + describeRequest(request) + NetflixNetwork.decode(""))

			// A header read that throws gives null, which is treated the same as no credential id.
			val credentialId = if (request is NetflixApolloMslVolleyRequest) {
				try {
					request.getHeaderMap()[NetflixNetwork.decode("")] as String?
				} catch (e: Exception) {
					null
				}
			} else null
			// A non-empty credential id without a cached key returns false and is neither queued
			// nor added to pendingRequests.
			if (!credentialId.isNullOrEmpty() && !(drmAgent as LicenseAgent).hasCachedKey(credentialId)) {
				return false
			}
			val licenseAgent = drmAgent as LicenseAgent
			// The label lets a failed session assignment skip the remaining setup while still
			// reaching the enqueue call below.
			run configure@{
				try {
					request.mslContext = licenseAgent.session
				} catch (t: Throwable) {
					Log.logException(NetflixNetwork.decode(""), t, NetflixNetwork.decode(""))
					// The request is still queued, only without the remaining setup
					return@configure
				}
				// The double-bang requires the agent provider to hold a RequestManagerAgent, and
				// the cast in the timeout lookup further requires it to be a
				// NetflixRequestManager.
				request.requestManager = licenseAgent.getAgentProvider().getAgent(RequestManagerAgent::class.java)!! as RequestManagerAgent
				// Called after requestManager is set and before the other agents, so
				// onManagerAttached sees only the manager, while onAgentsAttached, called once all
				// four agents are set, sees every agent.
				request.onManagerAttached()
				request.serviceAgent = licenseAgent.serviceAgent
				request.userAgent = licenseAgent.userAgent
				request.licenseAgent = licenseAgent
				request.playbackAgent = licenseAgent.playbackAgent
				request.onAgentsAttached()
				request.handler = licenseAgent.mainHandler
				val managerTimeoutMs = (licenseAgent.getAgentProvider().getAgent(RequestManagerAgent::class.java)!! as NetflixRequestManager).timeoutMs
				val credentialLogPrefix = NetflixNetwork.decode("")
				if (request is NetflixApolloMslVolleyRequest) {
					try {
						val headers = request.getHeaderMap()
						val headerCredentialId: String? = headers[NetflixNetwork.decode("")] as String?

						Log.debug(NetflixNetwork.decode(""), credentialLogPrefix + headerCredentialId)

						// An empty or missing id leaves credentialRegistry unset here, so the
						// default registry is chosen below.
						if (!StringUtils.isEmpty(headerCredentialId)) {
							val mslUserCredentialRegistry: MSLUserCredentialRegistry =
								licenseAgent.userAgent.value.getMSLUserCredentialRegistry(headerCredentialId)
							request.credentialRegistry = mslUserCredentialRegistry
							// The header is shortened to at most five characters after the
							// registry lookup, so "abcdefgh" becomes "abcde" while "abc" is kept
							// whole.
							headers[NetflixNetwork.decode("")] = headerCredentialId!!.substring(0, min(headerCredentialId.length, 5))
						}
					} catch (e: Exception) {
						Log.error(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
					}
				}
				// Falls back to the user agent's default registry whenever no header-specific one
				// was found.
				if (request.credentialRegistry == null) {
					request.credentialRegistry = licenseAgent.userAgent.value.getMSLUserCredentialRegistry()
				} else {
					Log.debug(
						NetflixNetwork.decode(""), NetflixNetwork.decode("") + licenseAgent.agentName +
								NetflixNetwork.decode("") + request.credentialRegistry
					)
				}
			}
			// requestQueue is only set at the end of startSession, so calling this earlier throws
			// at the double-bang.
			requestQueue!!.a(request)
		} else {
			// Anything that is neither MSL nor HTTPS is rejected with its class name in the
			// message.
			if (request !is HttpsVolleyRequest) throw IllegalStateException(NetflixNetwork.decode("") + request.javaClass.simpleName)
			Log.debug(NetflixNetwork.decode(""), NetflixNetwork.decode("") + describeRequest(request) + NetflixNetwork.decode(""))
			// Nullable casts let missing agents through as null; they are assigned to the request
			// unchanged.
			val playbackAgent = getAgentProvider().getAgent(PlaybackAgent::class.java) as PlaybackAgent?
			val serviceAgent = getAgentProvider().getAgent(ServiceAgent::class.java) as ServiceAgent?
			val userAgent = getAgentProvider().getAgent(UserAgent::class.java) as UserAgent?

			val timeout = this.timeoutMs
			val message = NetflixNetwork.decode("") + timeout + NetflixNetwork.decode("")
			Log.debug(NetflixNetwork.decode(""), message)

			// A non-positive timeout falls back to 2500 ms; with the 10000 ms held here, the retry
			// policy gets 10000 ms and a backoff multiplier of 1.
			val retryTimeout = if (timeout <= 0) 2500 else timeout

			request.l = DefaultRetryPolicy(retryTimeout, 1f)
			request.playbackAgent = playbackAgent
			request.serviceAgent = serviceAgent
			request.userAgent = userAgent
			request.attachAuthHelper(authHelper)
			requestQueue!!.a(request)
		}
		return true
	}

	override fun getAgentName(): String {
		return agentName
	}

	/**
	 * Sets up the bandwidth limit, the GraphQL repository and the request queue.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	override fun startSession() {
		Log.debug(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
		Log.debug(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
		// Runs before any queue exists, so it holds for every network created below.
		BasicNetwork.c = true

		// Bandwidth limit for ControlledInputStream, looked up from the config table
		val context = platformContext.getAndroidContext()
		// Defaults to index 0 when the preference was never stored.
		val configIndex = PrefsStore.getInt(context, NetflixNetwork.decode(""), 0)
		val configTable = ConfigTableHolder.table
		val bandwidthLimit: Long = configTable.configFor(configTable.entryFor(configIndex).key).bandwidthLimit
		val message = NetflixNetwork.decode("") + bandwidthLimit
		Log.debug(NetflixNetwork.decode(""), message)
		// -1 means no limit; any other value is divided by 8, and the per-step amount is that
		// figure's share of 25 ms per second, e.g. 8000 gives 1000 and 1000 * 25 / 1000 = 25.
		if (bandwidthLimit != -1L) {
			val bytesLimit = bandwidthLimit / 8L
			ControlledInputStream.b = bytesLimit
			ControlledInputStream.c = bytesLimit * 25L / TimeUnit.SECONDS.toMillis(1L)
		} else {
			ControlledInputStream.b = -1L
		}

		// Only after this does getGraphQLRepository stop throwing.
		val apolloRequestHandler = ApolloRequestHandler(authHelper.endpoint().toString(), this)
		val apolloNetworkAdapter = ApolloNetworkAdapter(apolloRequestHandler)
		graphQLRepository = GraphQLRepositoryImpl(apolloNetworkAdapter)

		// startSession requires a DrmAgent to be registered; without one the double-bang throws
		// before the queue is built.
		val drmAgent = getAgentProvider().getAgent(DrmAgent::class.java)!! as DrmAgent

		// Queued MSL requests are sent once the DRM agent is ready
		(drmAgent as AgentBase).addListener(this.readyListener)

		Log.debug(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
		// No response cache is used, and responses are delivered on the main looper.
		val cache = NoCache()
		val networkContext = platformContext.getAndroidContext()
		val httpStack = NetflixHttpStack(platformContext.getAndroidContext(), this.clientConfig)
		val network = NetflixNetwork(networkContext, httpStack)
		val dispatcherFactory = RequestDispatcherFactory()
		val handler = Handler(Looper.getMainLooper())
		val delivery = ExecutorDelivery(handler)
		val queue = RequestQueue(cache, network, delivery, dispatcherFactory)

		// Stop any running dispatchers, then start the cache dispatcher and the network dispatchers
		val runningCacheDispatcher = queue.j
		if (runningCacheDispatcher != null) {
			runningCacheDispatcher.e = true
			runningCacheDispatcher.interrupt()
		}
		for (dispatcher in queue.i) {
			dispatcher?.a()
		}
		val cacheDispatcher = CacheDispatcher(queue.d, queue.e, queue.f, queue.h)
		queue.j = cacheDispatcher
		cacheDispatcher.start()
		// Each dispatcher is named by this prefix plus its index, so an empty prefix and index 2
		// give the name "2".
		val namePrefix = if (queue.l != null) "${queue.l}" else ""
		for (index in queue.i.indices) {
			val dispatcher = queue.k.a(queue.e, queue.g, queue.f, queue.h, namePrefix + index)
			queue.i[index] = dispatcher
			dispatcher.start()
		}
		// Assigned only after every dispatcher has started, just before initCompleted reports
		// success.
		requestQueue = queue
		Log.debug(NetflixNetwork.decode(""), NetflixNetwork.decode(""))
		initCompleted(AgentDescriptors.success)
	}

	override fun getGraphQLRepository(): GraphQLRepository {
		// Throws until startSession has created the repository.
		return graphQLRepository ?: throw IllegalStateException(NetflixNetwork.decode(""))
	}

	companion object {
		/**
		 * Only the simple class name is logged, not the request's contents.
		 */
		private fun describeRequest(request: Request<*>): String = request.javaClass.simpleName
	}
}
