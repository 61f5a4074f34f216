/*
 * Declares an agent that also gives its name and a GraphQL repository.
 */
package net.rentarex.queue

import com.netflix.mediaclient.service.Agent
import com.netflix.nfgsdk.internal.graphql.api.GraphQLRepository

interface RequestManagerAgent : Agent {
    fun getAgentName(): String
    fun getGraphQLRepository(): GraphQLRepository
}
