/*
 * Shows a confirmation sheet for removing one item from list lid, adding a note when the item is
 * public. Its single action hands app.api.removeItem to mutate along with the shared reload and
 * lists state and the "Removed" label. Dismissing the sheet clears the sheet holder.
 */
package app.videolive.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.videolive.VideoLiveApp
import app.videolive.agent.ListMeta
import app.videolive.agent.WebItem
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RemoveItemSheet(w: WebItem, scope: CoroutineScope, context: Context, app: VideoLiveApp, lid: String, reload: MutableIntState, lists: MutableState<List<ListMeta>>, sheet: MutableState<(@Composable () -> Unit)?>) {
    ActionSheet(title = "Remove “${w.title}”?", subtitle = "It's removed from this collection${if (w.public) " and from Community" else ""}.",
        actions = listOf(Action("Remove", Icons.Default.Delete, true, remember(scope, context, app, lid, w) { { mutate(scope, app, context, reload, lists, { app.api.removeItem(lid, w.id) }, "Removed") } })),
        onDismiss = remember { { sheet.value = null } })
}
