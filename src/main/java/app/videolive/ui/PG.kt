/*
 * Fixed dark palette of packed ARGB Compose colors, held in one shared object.
 */
package app.videolive.ui

import androidx.compose.ui.graphics.Color

/** Dark glass palette. */
object PG {
    val bg = Color(0xFF0B0A12)
    val sheet = Color(0xFF15141D)
    val card = Color(0xFF1C1B26)
    /**
     * Alpha 0x1F, about 12 percent, makes this a faint white.
     */
    val line = Color(0x1FFFFFFF)
    val ink = Color(0xFFF4F3F8)
    val muted = Color(0xFF9B99AB)
    val accent = Color(0xFFC9B6FF)
    val live = Color(0xFFE5484D)
}
