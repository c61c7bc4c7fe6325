/*
 * Calls setPublic with false for this item in list lid, returning its Result.
 */
package app.videolive.ui

import app.videolive.VideoLiveApp
import app.videolive.agent.WebItem

internal suspend fun setItemPublic(vl: VideoLiveApp, lid: String, w: WebItem): Result<*> =
    vl.api.setPublic(lid, w.id, false)
