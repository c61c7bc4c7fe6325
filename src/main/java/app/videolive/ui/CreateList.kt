/*
 * Creates a list from a trimmed title. On success it reloads the lists, selects the new list and
 * forces a repo refresh; on failure it shows a toast.
 */
package app.videolive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.videolive.VideoLiveApp
import app.videolive.agent.ListMeta

internal suspend fun createList(app: VideoLiveApp, t: String, context: Context, lists: MutableState<List<ListMeta>>, listId: MutableState<String?>) {
    app.api.createList(t.trim()).onSuccess { l ->
        toast(context, "Created “${l.title}”")
        // A failed refetch is ignored, so the old lists stay while listId still moves to the new
        // id.
        app.api.lists().onSuccess { lists.value = it }
        listId.value = l.id
        app.repo.refresh(true)
    }.onFailure { toast(context, it.message ?: "Couldn't create it") }
}
