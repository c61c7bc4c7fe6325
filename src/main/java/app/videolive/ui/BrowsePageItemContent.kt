/*
 * Draws the top block of a Browse page inside one lazy-grid item and holds no state of its own:
 * every changeable value arrives as a MutableState owned by the caller. Reading `.value` here
 * makes this block recompose when that state changes, and chip taps, search edits and dialog
 * results write straight back into it. A text prompt is requested by setting `input` to a title,
 * starting text and callback, and a confirmation by setting `sheet` to a composable; both are
 * displayed elsewhere. Collection changes run as coroutines in the caller's `scope`.
 */
package app.videolive.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.videolive.VideoLiveApp
import app.videolive.agent.CommunityPage
import app.videolive.agent.ListDetail
import app.videolive.agent.ListMeta
import app.videolive.model.Collection
import app.videolive.model.Item
import app.videolive.model.pick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Header and per-page controls of one Browse page, shown as a single item of the page's lazy grid:
 * the title row, the sign-in prompt, the chips and actions for the page, the error line and the empty state.
 */
internal class BrowsePageItemContent(
    val page: Page,
    val bound: Boolean,
    val onLink: () -> Unit,
    val discoverShelves: List<Collection>,
    val tv: Boolean,
    val gridItems: List<Item>,
    val onBack: () -> Unit,
    val first: FocusRequester,
    val community: MutableState<CommunityPage?>,
    val detail: MutableState<ListDetail?>,
    val loading: MutableState<Boolean>,
    val shelf: MutableState<String>,
    val q: MutableState<String>,
    val input: MutableState<Triple<String, String, (String) -> Unit>?>,
    val cat: MutableState<String>,
    val lists: MutableState<List<ListMeta>>,
    val listId: MutableState<String?>,
    val scope: CoroutineScope,
    val app: VideoLiveApp,
    val context: Context,
    val reload: MutableIntState,
    val sheet: MutableState<(@Composable () -> Unit)?>,
    val error: MutableState<String?>,
) {
  /**
   * Declared on LazyGridItemScope, so it can only be called from inside a grid item's content
   * lambda.
   */
  @Composable
  fun LazyGridItemScope.Content() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // Header: back · title and subtitle · loading indicator.
          Row(verticalAlignment = Alignment.CenterVertically) {
            // On TV the back pill carries the `first` focus requester, so the caller can put focus
            // on it. Off TV a plain icon button is used, with no focus hook and a narrower 4dp gap
            // after it.
            if (tv) Pill("Back", onBack, Modifier.focusRequester(first), icon = Icons.AutoMirrored.Filled.ArrowBack)
            else IconButton(onClick = onBack) {
              Icon(
                  Icons.AutoMirrored.Filled.ArrowBack,
                  "Back",
                  tint = PG.muted,
              )
            }
            Spacer(Modifier.width(if (tv) 16.dp else 4.dp))
            // The weight makes this column take all remaining width. That keeps the spinner at the
            // far end and lets a long subtitle ellipsize on its single line.
            Column(Modifier.weight(1f)) {
              Text(page.title, color = PG.ink, fontSize = if (tv) 26.sp else 22.sp,
                  fontWeight = FontWeight.Bold)
              Text(
                  when (page) {
                    Page.DISCOVER -> "Free videos picked by the Streamhaven team"
                    // The total is appended only after a community page has loaded. For example, a
                    // total of 42 gives "… shared · 42"; before loading the suffix is empty.
                    Page.COMMUNITY -> "Videos Streamhaven members shared" +
                        (community.value?.let { " · ${it.total}" } ?: "")
                    // Once the open collection's detail has loaded, the subtitle counts its items.
                    // Until then it falls back to the generic "Your collections".
                    Page.MANAGE -> (detail.value?.let { detail ->
                        "${detail.items.size} videos · tap one to play, share or remove it"
                    } ?: "Your collections")
                  },
                  color = PG.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (loading.value) CircularProgressIndicator(
                Modifier.size(20.dp), color = PG.accent, strokeWidth = 2.dp)
          }

          // Discover works without sign-in. Community and Manage show this prompt while `bound` is
          // false, and their controls below are also gated on `bound`.
          if (page != Page.DISCOVER && !bound) {
            Text(
                "Sign in to see " +
                    (if (page == Page.COMMUNITY) "what other members shared" else "and manage your collections") +
                    ".",
                color = PG.muted, fontSize = 15.sp)
            Pill("Link my collections", onLink, icon = Icons.Filled.Add, primary = true, autoFocus = true)
          }

          // Per-page controls.
          when (page) {
            Page.DISCOVER -> {
              // Shelf chips appear only with two or more shelves, since one shelf plus "All" would
              // show the same videos twice. The "all" key stands for no shelf filter.
              if (discoverShelves.size > 1) Chips(
                  listOf("all" to "All") +
                      discoverShelves.map { it.id to pick(it.title, it.id) },
                  shelf.value, tv) { shelf.value = it }
            }
            Page.COMMUNITY -> if (bound) {
              // Search: a pill that opens the input dialog on TV, a text field elsewhere.
              if (tv) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // On TV the query is edited through the shared input dialog, and the result is
                // trimmed before it is stored. The lambda reads `q.value` at click time, so the
                // dialog opens with the latest query.
                val current = q.value
                Pill(
                    if (current.isBlank()) "Search Community" else current,
                    { input.value = Triple("Search Community", q.value) { value -> q.value = value.trim() } },
                    icon = Icons.Filled.Search)
                // Clear appears only while the query has non-whitespace text.
                if (q.value.isNotBlank()) Pill("Clear", { q.value = "" }, icon = Icons.Filled.Close)
              } else {
                // Every keystroke is written to `q` untrimmed. The clear icon shows for any
                // non-empty value, so it also shows for whitespace, unlike the TV Clear pill,
                // which uses isNotBlank.
                OutlinedTextField(
                    value = q.value,
                    onValueChange = { value: String -> q.value = value },
                    placeholder = { Text("Search videos…") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    trailingIcon = if (q.value.isNotEmpty()) {
                      { IconButton(onClick = { q.value = "" }) { Icon(Icons.Filled.Close, "") } }
                    } else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {}),
                    shape = RoundedCornerShape(28.dp),
                    modifier = Modifier.fillMaxWidth())
              }
              // Category chips — only the categories that hold at least one video.
              val used = community.value?.categories.orEmpty().filter { category -> category.count > 0 }
              // Chip labels append each category's count, so label "Music" with count 3 becomes
              // "Music 3". No chips show before the community page loads, or when every category
              // is empty.
              if (used.isNotEmpty()) Chips(
                  listOf("all" to "All") + used.map { category -> category.id to "${category.label} ${category.count}" },
                  cat.value, tv) { cat.value = it }
            }
            Page.MANAGE -> if (bound) {
              // Each chip's key is the list id and its label adds the item count, so "Favorites"
              // holding 5 items reads "Favorites 5". Tapping a chip sets `listId`, which selects
              // that collection.
              Chips(lists.value.map { list -> list.id to "${list.title} ${list.items}" },
                  listId.value ?: "", tv) { listId.value = it }
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Blank names are dropped before any coroutine starts. createList is handed the
                // `lists` and `listId` holders, so it can update them itself.
                Pill("New collection", {
                  input.value = Triple("New collection", "") { name ->
                      if (name.isNotBlank()) scope.launch {
                        createList(app, name, context, lists, listId)
                      }
                  }
                }, icon = Icons.Filled.Add)
                // Rename and Delete appear only when the selected id matches a loaded collection.
                // With no selection, or an id missing from `lists`, both are hidden.
                listId.value?.let { id ->
                  lists.value.firstOrNull { list -> list.id == id }?.let { cur ->
                    Pill("Rename", {
                      // The dialog starts with the collection's current title, and a blank result
                      // is ignored. Otherwise the rename runs through mutate with the
                      // "Renamed" label and the `reload` counter.
                      input.value = Triple("Rename collection", cur.title) { t ->
                        if (t.isNotBlank()) mutate(scope, app, context, reload, lists, { renameList(app, cur, t) }, "Renamed")
                      }
                    }, icon = Icons.Filled.Edit)
                    // Delete is offered only while more than one collection exists, so the last
                    // one cannot be removed here. It opens a confirmation sheet rather than
                    // deleting at once.
                    if (lists.value.size > 1) Pill("Delete", { sheet.value = {
                        browsePageDeleteSheet(cur, scope, app, context, lists, listId, sheet)
                    } },
                        icon = Icons.Filled.Delete)
                  }
                }
              }
            }
          }

          // Error message, if any.
          error.value?.let { message -> Text(message, color = PG.live, fontSize = 14.sp) }

          // Empty state, once loading has finished, on Discover or when signed in.
          if (!loading.value && gridItems.isEmpty() && (page == Page.DISCOVER || bound)) Text(
              when (page) {
                Page.DISCOVER -> "Nothing here yet."
                // With an active query, the empty message quotes it, so a search that finds
                // nothing reads differently from a community that has shared nothing.
                Page.COMMUNITY -> if (q.value.isNotBlank()) "Nothing in Community matches “${q.value}”."
                else "Nothing shared yet."
                // Shown for the open collection once loading has finished and the grid has no
                // items.
                Page.MANAGE -> "This collection is empty. Add videos from Discover or Community, or paste a link on the home screen."
              },
              color = PG.muted, fontSize = 15.sp, modifier = Modifier.padding(vertical = 20.dp))
        }
  }
}
