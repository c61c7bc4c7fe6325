/*
 * Serializable collection with localized titles, tags and items, all defaulting to empty.
 */
package app.videolive.model

import kotlinx.serialization.Serializable

@Serializable
data class Collection(val id: String, val title: Map<String, String> = emptyMap(), val tags: List<String> = emptyList(), val items: List<String> = emptyList())
