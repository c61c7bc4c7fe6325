/*
 * Serializable list holding its full items; missing title or items decode as empty.
 */
package app.videolive.agent

import kotlinx.serialization.Serializable

@Serializable
data class ListDetail(
    val id: String,
    val title: String = "",
    val items: List<WebItem> = emptyList(),
)
