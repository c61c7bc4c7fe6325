package app.videolive.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A context-menu entry. */
class Action(
    val label: String,
    val icon: ImageVector? = null,
    val danger: Boolean = false,
    val run: () -> Unit,
)
