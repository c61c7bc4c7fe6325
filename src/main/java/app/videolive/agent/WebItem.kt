/*
 * Holds a serializable web item record, derives whether it can be shared from its two copy-origin
 * fields, and converts a subset of its fields into the app's Item model.
 */
package app.videolive.agent

import app.videolive.model.Item
import app.videolive.model.Source
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so JSON that lacks them still decodes; for example, a
 * missing shares decodes as 1.
 */
@Serializable
data class WebItem(
    val id: String,
    val title: String = "",
    val desc: String? = null,
    val poster: String? = null,
    val duration: Int? = null,
    val kind: String = "clip",
    val origin: String? = null,
    val sources: List<Source> = emptyList(),
    val category: String? = null,
    val by: String? = null,
    val shares: Int = 1,
    val `public`: Boolean = false,
    val hidden_from_community: String? = null,
    val from_public: String? = null,
    val from_community: String? = null,
) {
    // Only items that were not copied from the public or community feeds can be shared.
    val canShare: Boolean get() = from_public == null && from_community == null
    /**
     * Drops origin, category, by, shares, public and the hidden or from fields, and always sets
     * type to "my", whatever kind holds.
     */
    fun toItem() = Item(
        id = id, title = title, desc = desc, poster = poster,
        kind = kind, duration = duration, type = "my",
        sources = sources,
    )
}
