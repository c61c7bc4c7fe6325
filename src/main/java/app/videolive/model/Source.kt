package app.videolive.model

import kotlinx.serialization.Serializable

/** One way to actually play what an item refers to. */
@Serializable
data class Source(
    val url: String,
    val type: String? = null,
    val resolver: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val health: Double? = null,
)
