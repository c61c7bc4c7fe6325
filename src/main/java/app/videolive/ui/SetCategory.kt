/*
 * Passes the item's id and category c to app.api.setCategory for list lid.
 */
package app.videolive.ui

import app.videolive.VideoLiveApp
import app.videolive.agent.WebItem

internal suspend fun setCategory(app: VideoLiveApp, lid: String, w: WebItem, c: String?) = app.api.setCategory(lid, w.id, c)
