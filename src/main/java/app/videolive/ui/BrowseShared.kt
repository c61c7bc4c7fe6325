/*
 * The pieces that the Browse page and its sheets share: a toast, the one mutate that sends a hub
 * change and reloads after it, category labels, adding a copy to a collection, the Remove action of
 * a collection item, the delete confirmation of a collection, the text input dialog, and a card's
 * colour and duration badge.
 */
package app.videolive.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import app.videolive.VideoLiveApp
import app.videolive.agent.Category
import app.videolive.agent.ListMeta
import app.videolive.agent.WebItem
import app.videolive.model.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows msg in a toast, on the main thread whichever thread the caller's coroutine resumed on. */
internal fun toast(context: Context, msg: String) = ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }

/**
 * On success it toasts ok, bumps reload so the visible page refetches, refreshes the repo and
 * reloads the collection list, whose entries may have changed; on failure it toasts the error.
 */
internal fun mutate(
    scope: CoroutineScope,
    app: VideoLiveApp,
    context: Context,
    reload: MutableIntState,
    lists: MutableState<List<ListMeta>>,
    block: suspend () -> Result<*>,
    ok: String,
) = scope.launch {
    block()
        .onSuccess {
            toast(context, ok)
            reload.intValue++
            app.repo.refresh(true)
            app.api.lists().onSuccess { lists.value = it }
        }
        .onFailure { toast(context, it.message ?: "Something went wrong") }
}

/** Label of a category id; unknown ids are shown capitalised, a missing one as "Other". */
internal fun catLabel(cats: MutableState<List<Category>>, id: String?): String =
    cats.value.firstOrNull { it.id == id }?.label ?: id?.replaceFirstChar { it.uppercase() } ?: "Other"

/**
 * Adds a copy of a Discover item ([discoverId]) or a Community item ([itemId]) to a collection: an
 * unbound device is sent to onLink; no collection gives a toast, one is used directly, two or more
 * open a sheet of collection titles.
 */
internal fun addTo(
    bound: Boolean,
    onLink: () -> Unit,
    lists: MutableState<List<ListMeta>>,
    scope: CoroutineScope,
    app: VideoLiveApp,
    context: Context,
    sheet: MutableState<(@Composable () -> Unit)?>,
    discoverId: String? = null,
    itemId: String? = null,
) {
    if (!bound) {
        onLink()
        return
    }
    fun go(l: ListMeta) = scope.launch {
        app.api.addCopy(l.id, discoverId, itemId)
            .onSuccess {
                toast(context, "$it \u2192 ${l.title}")
                app.repo.refresh(true)
            }
            .onFailure { toast(context, it.message ?: "Couldn't add it") }
    }
    val all = lists.value
    if (all.size <= 1) {
        all.firstOrNull()?.let { go(it) } ?: toast(context, "No collection yet")
    } else {
        sheet.value = {
            ActionSheet("Add to which collection?", null, all.map { l -> Action(l.title) { go(l) } }) { sheet.value = null }
        }
    }
}

/** The Remove action of a collection item: it opens the confirmation sheet. */
internal fun listItemAction(
    item: WebItem,
    scope: CoroutineScope,
    context: Context,
    app: VideoLiveApp,
    lid: String,
    reload: MutableIntState,
    lists: MutableState<List<ListMeta>>,
    sheet: MutableState<(@Composable () -> Unit)?>,
) {
    sheet.value = { RemoveItemSheet(item, scope, context, app, lid, reload, lists, sheet) }
}

/**
 * Confirms deleting collection cur; after the delete the lists reload and another collection is
 * selected.
 */
@Composable
internal fun browsePageDeleteSheet(
    cur: ListMeta,
    scope: CoroutineScope,
    app: VideoLiveApp,
    context: Context,
    lists: MutableState<List<ListMeta>>,
    listId: MutableState<String?>,
    sheet: MutableState<(@Composable () -> Unit)?>,
) {
    ActionSheet(
        "Delete \u201c${cur.title}\u201d?",
        "The collection and its ${cur.items} videos are deleted.",
        listOf(
            Action("Delete", Icons.Default.Delete, true) {
                scope.launch {
                    app.api.deleteList(cur.id)
                        .onSuccess {
                            toast(context, "Deleted \u201c${cur.title}\u201d")
                            app.api.lists().onSuccess { lists.value = it }
                            listId.value = lists.value.firstOrNull { it.id != cur.id }?.id
                            app.repo.refresh(true)
                        }
                        .onFailure { toast(context, it.message ?: "Couldn't delete it") }
                }
            },
            Action("Keep") {},
        ),
    ) { sheet.value = null }
}

/** A dialog with one text field; confirm hands its text to onConfirm. */
@Composable
fun InputDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(text) }) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), singleLine = true) },
        containerColor = PG.sheet,
    )
}

private val posterColors = listOf(0xFF3A2F6B, 0xFF23495E, 0xFF5E2F45, 0xFF2F5B3A, 0xFF5C4A23, 0xFF2E3A66)

/** A dark colour for a card without a poster, the same for the same id. */
internal fun posterColor(id: String) = Color(posterColors[Math.floorMod(id.hashCode(), posterColors.size)])

/** "LIVE" for a live item, else the duration as m:ss or h:mm:ss; null when it is unknown. */
internal fun durationText(item: Item): String? {
    if (item.isLive) return "LIVE"
    val s = item.duration?.takeIf { it > 0 } ?: return null
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
