/*
 * Calls setPublic with false for this item in list lid, returning its Result.
 */
package app.videolive.ui

import app.videolive.VideoLiveApp
import app.videolive.agent.WebItem

internal suspend fun setItemPublic(app: VideoLiveApp, lid: String, w: WebItem): Result<*> =
    app.api.setPublic(lid, w.id, false)
