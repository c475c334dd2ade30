/*
 * Body of a GraphQL request: query text plus roomName and password variables.
 */
package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

@Serializable
data class GraphQlRequest(
    val query: String,
    val variables: GraphQlRequestVariables
)

@Serializable
data class GraphQlRequestVariables(
    val roomName: String,
    val password: String,
)
