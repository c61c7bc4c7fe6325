/*
 * Serializable rule record of string fields, plus headers that default to an empty map.
 */
package app.videolive.model

import kotlinx.serialization.Serializable

@Serializable
data class ResolverRule(
    val id: String,
    val match: String,
    val fetch: String,
    val extract: String,
    val output: String,
    val headers: Map<String, String> = emptyMap(),
)
