/*
 * Calls app.api.setPublic for the item's id, always with true, passing c along.
 */
package app.videolive.ui

import app.videolive.VideoLiveApp
import app.videolive.agent.WebItem

internal suspend fun setPublic(app: VideoLiveApp, lid: String, w: WebItem, c: String?) = app.api.setPublic(lid, w.id, true, c)
