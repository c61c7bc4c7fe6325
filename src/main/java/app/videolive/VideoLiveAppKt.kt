/*
 * Reaches the shared VideoLiveApp from any Context by casting its application context.
 */
@file:JvmName("VideoLiveAppKt")

package app.videolive

import android.content.Context

val Context.app: VideoLiveApp
    get() = applicationContext as VideoLiveApp
