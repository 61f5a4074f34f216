/*
 * A GraphQL repository built on a given network adapter, which it exposes as a property.
 */
package graphql

import apollo.ApolloNetworkAdapter
import com.netflix.nfgsdk.internal.graphql.api.GraphQLRepository

class GraphQLRepositoryImpl(val adapter: ApolloNetworkAdapter) : GraphQLRepository
