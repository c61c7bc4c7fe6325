package app.videolive.model

import kotlinx.serialization.Serializable

/** A catalog document: its metadata, facets, resolver rules, collections and items. */
@Serializable
data class CatalogIndex(
    val spec: String = "",
    val name: String = "",
    val updated: String = "",
    val generated: String = "",
    val facets: List<Facet> = emptyList(),
    val resolvers: List<ResolverRule> = emptyList(),
    val collections: List<Collection> = emptyList(),
    val items: List<Item> = emptyList(),
)
