package app.videolive.model

import kotlinx.serialization.Serializable

/**
 * A facet with its display labels and the [FacetValue]s it offers.
 */
@Serializable
data class Facet(
    val id: String,
    val label: Map<String, String> = emptyMap(),
    val values: List<FacetValue> = emptyList(),
)
