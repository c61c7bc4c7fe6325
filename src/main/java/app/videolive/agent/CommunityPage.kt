/*
 * Serializable page of web items with categories and total; absent fields decode as zero or empty
 * lists.
 */
package app.videolive.agent

import kotlinx.serialization.Serializable

@Serializable
data class CommunityPage(
    val total: Int = 0,
    val items: List<WebItem> = emptyList(),
    val categories: List<Category> = emptyList()
)
