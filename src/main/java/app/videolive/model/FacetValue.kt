package app.videolive.model

import kotlinx.serialization.Serializable

/**
 * One value of a [Facet], with its display labels and [aliases].
 */
@Serializable
data class FacetValue(
    val id: String,
    val label: Map<String, String> = emptyMap(),
    val aliases: List<String> = emptyList(),
)
