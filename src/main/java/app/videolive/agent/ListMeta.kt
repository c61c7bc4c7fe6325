/*
 * Serializable list summary carrying only an item count, defaulting to zero.
 */
package app.videolive.agent

import kotlinx.serialization.Serializable

@Serializable
data class ListMeta(
    val id: String,
    val title: String = "",
    val items: Int = 0,
)
