/*
 * Renames list cur to t, trimmed first, through app.api.renameList.
 */
package app.videolive.ui

import app.videolive.VideoLiveApp
import app.videolive.agent.ListMeta

internal suspend fun renameList(app: VideoLiveApp, cur: ListMeta, t: String) = app.api.renameList(cur.id, t.trim())
