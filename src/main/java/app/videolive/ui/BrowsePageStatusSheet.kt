/*
 * Shows a web item's action sheet, with a status line as subtitle and caller-supplied actions.
 * Dismissing it clears the sheet.
 */
package app.videolive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.videolive.agent.WebItem

@Composable
internal fun BrowsePageStatusSheet(
    w: WebItem,
    status: String,
    acts: List<Action>,
    sheet: MutableState<(@Composable () -> Unit)?>,
) {
    ActionSheet(w.title, status, acts, { sheet.value = null })
}
