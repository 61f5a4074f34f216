// Stand-in for the maker's GraphQL repository type.
package com.netflix.nfgsdk.internal.graphql.api

interface GraphQLRepository
