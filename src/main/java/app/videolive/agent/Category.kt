/*
 * Serializable category holding a required id; missing label and count decode to empty and zero.
 */
package app.videolive.agent

import kotlinx.serialization.Serializable

@Serializable
data class Category(val id: String, val label: String = "", val count: Int = 0)
