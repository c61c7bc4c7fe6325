/*
 * Wraps a list item action as a no-argument function object; it holds its item, list id, scope,
 * app and Compose state, and each call forwards them to listItemAction.
 */
package app.videolive.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.videolive.VideoLiveApp
import app.videolive.agent.ListMeta
import app.videolive.agent.WebItem
import kotlinx.coroutines.CoroutineScope

/**
 * Each call runs the action again with the same values captured at construction.
 */
internal class BrowseListItemAction(
    private val item: WebItem,
    private val scope: CoroutineScope,
    private val context: Context,
    private val app: VideoLiveApp,
    private val lid: String,
    private val reload: MutableIntState,
    private val lists: MutableState<List<ListMeta>>,
    private val sheet: MutableState<(@Composable () -> Unit)?>,
) : () -> Any? {
    /**
     * The result of listItemAction is returned unchanged as Any?.
     */
    override fun invoke(): Any? = listItemAction(item, scope, context, app, lid, reload, lists, sheet)
}
