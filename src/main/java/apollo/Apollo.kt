/*
 * Two holders: a handler pairs an endpoint string with a request manager, and an adapter wraps
 * that handler.
 */
package apollo

import net.rentarex.queue.RequestManagerAgent

class ApolloRequestHandler(val endpoint: String, val requestManager: RequestManagerAgent)

class ApolloNetworkAdapter(val handler: ApolloRequestHandler)
