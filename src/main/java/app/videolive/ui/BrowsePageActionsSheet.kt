/*
 * Builds the bottom sheets for a browsed web item. The first offers play, add and report actions.
 * Report swaps the shared sheet state to a second sheet of reasons, and picking a reason sends it
 * through mutate. Setting that state to null closes whichever sheet is showing.
 */
package app.videolive.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.videolive.VideoLiveApp
import app.videolive.agent.Category
import app.videolive.agent.ListMeta
import app.videolive.agent.WebItem
import app.videolive.model.Item
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BrowsePageActionsSheet(
    w: WebItem,
    context: Context,
    gridItems: List<Item>,
    index: Int,
    bound: Boolean,
    onLink: () -> Unit,
    scope: CoroutineScope,
    app: VideoLiveApp,
    cats: MutableState<List<Category>>,
    lists: MutableState<List<ListMeta>>,
    sheet: MutableState<(@Composable () -> Unit)?>,
    reload: MutableIntState,
) {
    // When by is null there is no "shared" part. Otherwise shares counts the sharer too: with
    // shares 3 and by "x" this gives "Shared by @x and 2 others", with shares 2 "and 1 other", and
    // with 1 or less just "Shared by @x".
    val sharedBy = w.by?.let { by ->
        val others = if (w.shares > 1) {
            " and ${w.shares - 1} other" + (if (w.shares > 2) "s" else "")
        } else {
            ""
        }
        "Shared by @$by$others"
    }
    val catLabel = catLabel(cats, w.category)
    // listOfNotNull drops any missing part. The description is cut to 200 characters, and the
    // remaining parts are joined with a middle dot.
    val subtitle = listOfNotNull(sharedBy, catLabel, w.desc?.take(200)).joinToString(" \u00b7 ")
    // Play hands the whole grid list and this item's index to the player, not only this item.
    val actions = listOf(
        Action("Play", icon = Icons.Default.PlayArrow, run = {
            PlayerActivity.start(context, gridItems, index)
        }),
        Action("Add to my collection", icon = Icons.Default.Add, run = {
            addTo(bound, onLink, lists, scope, app, context, sheet, itemId = w.id)
        }),
        Action("Report a problem", danger = true, run = {
            val reasons = listOf("It doesn't play", "Not appropriate", "Pirated or copyrighted", "Spam or misleading")
            sheet.value = {
                BrowsePageReportSheet(reasons, scope, context, app, w, reload, lists, sheet)
            }
        }),
    )
    // Dismissing the sheet clears the shared sheet state.
    ActionSheet(w.title, subtitle, actions, { sheet.value = null })
}

@Composable
internal fun BrowsePageReportSheet(
    reasons: List<String>,
    scope: CoroutineScope,
    context: Context,
    app: VideoLiveApp,
    w: WebItem,
    reload: MutableIntState,
    lists: MutableState<List<ListMeta>>,
    sheet: MutableState<(@Composable () -> Unit)?>,
) {
    // Each reason becomes one action. A tap reports this item with that exact reason text and
    // shows the thanks message.
    val actions = reasons.map { r ->
        Action(r, run = {
            mutate(scope, app, context, reload, lists, { app.api.report(w.id, r) }, "Thanks, we'll take a look.")
        })
    }
    ActionSheet("What's wrong with it?", "Our team reviews every report.", actions, { sheet.value = null })
}
