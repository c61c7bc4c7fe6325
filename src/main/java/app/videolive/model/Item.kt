/*
 * Defines one entry that kotlinx.serialization can encode and decode, with defaults filling any
 * optional fields that are absent.
 */
package app.videolive.model

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String,
    val title: String,
    val desc: String? = null,
    val poster: String? = null,
    val kind: String = "movie",
    val duration: Int? = null,
    val license: String? = null,
    val collection: String? = null,
    val type: String? = null,
    val tags: List<String> = emptyList(),
    val sources: List<Source> = emptyList(),
) {
    /**
     * True only when kind is exactly "live", compared case-sensitively, so the default "movie"
     * gives false.
     */
    val isLive: Boolean
        get() = kind == "live"
}
