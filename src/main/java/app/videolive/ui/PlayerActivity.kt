/*
 * Plays a queue of items with a Media3 ExoPlayer. The PlayerView's player is a QueuePlayer over the
 * ExoPlayer, whose next/previous move through the queue. On a phone the screen is PhonePlayer over
 * a PlayerUiState with that one shared PlayerView; on a TV it is the PlayerView with its
 * controller. Each item's playable source is resolved first when it names a resolver rule, then
 * played with its headers from its resume point; an item with only an embed source goes to
 * EmbedActivity, the mirror of EmbedActivity.play.
 */
package app.videolive.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import app.videolive.app
import app.videolive.model.Item
import app.videolive.model.Source
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_QUEUE = "queue"   // String[] of item ids
        private const val EXTRA_INDEX = "index"   // int

        /** The source this activity plays: the first one that is not an embed. */
        private fun playable(item: Item): Source? = item.sources.firstOrNull { !EmbedActivity.isEmbed(it.type) }

        private fun embedOnly(item: Item) = playable(item) == null && item.sources.any { EmbedActivity.isEmbed(it.type) }

        fun start(context: Context, items: List<Item>, index: Int) {
            if (items.getOrNull(index)?.let(::embedOnly) == true) return EmbedActivity.start(context, items, index)
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_QUEUE, items.map { it.id }.toTypedArray())
                    .putExtra(EXTRA_INDEX, index)
            )
        }
    }

    private val ui = PlayerUiState()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var exo: ExoPlayer
    private lateinit var view: PlayerView
    private var job: Job? = null

    private val current: Item?
        get() = ui.queue.getOrNull(ui.index)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        exo = ExoPlayer.Builder(this).build()
        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { ui.playing = isPlaying }
            override fun onPlaybackStateChanged(state: Int) {
                if (state != Player.STATE_ENDED) return
                // A finished item starts over next time.
                current?.let { app.prefs.saveResume(it.id, 0, 0) }
                if (app.prefs.autoplay && ui.index < ui.queue.lastIndex) play(ui.index + 1)
                else if (ui.index >= ui.queue.lastIndex) finish()
            }
            override fun onPlayerError(error: PlaybackException) = fail("This video can't play right now (${error.errorCodeName}).")
        })
        val player = QueuePlayer(exo, { ui.index < ui.queue.lastIndex }, { ui.index > 0 },
            { if (ui.index < ui.queue.lastIndex) play(ui.index + 1) }, { if (ui.index > 0) play(ui.index - 1) })
        view = PlayerView(this).apply {
            this.player = player
            keepScreenOn = true
            useController = app.isTv
            setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { ui.controls = it == View.VISIBLE })
        }
        if (app.isTv) setContentView(view)
        else setContent { PostGetTheme { PhonePlayer(ui, view, player, ::play, ::fullscreen, ::finish) } }
        // Back leaves fullscreen first, then the activity.
        onBackPressedDispatcher.addCallback(this) { if (ui.fullscreen) fullscreen(false) else finish() }
        load(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent) {
        val queue = intent.getStringArrayExtra(EXTRA_QUEUE)?.mapNotNull { id -> app.repo.item(id) } ?: emptyList()
        if (queue.isEmpty()) { finish(); return }
        saveResume()
        ui.queue = queue
        ui.index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(queue.indices)
        ui.version++
        play(ui.index)
    }

    /** Saves where the current item stands; Prefs keeps it only when it is worth resuming. */
    private fun saveResume() {
        current?.takeIf { exo.currentMediaItem?.mediaId == it.id }?.let { app.prefs.saveResume(it.id, exo.currentPosition, exo.duration) }
    }

    private fun play(i: Int) {
        saveResume()
        main.removeCallbacksAndMessages(null)
        ui.index = i
        val item = ui.queue[i]
        val source = playable(item)
        if (source == null) {
            if (embedOnly(item)) { EmbedActivity.start(this, ui.queue, i); finish() }
            else fail("Nothing to play in \u201c${item.title}\u201d.")
            return
        }
        app.prefs.pushHistory(item.id)
        exo.stop()
        job?.cancel()
        job = lifecycleScope.launch {
            app.resolver.resolve(source)
                .onSuccess { s ->
                    val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(s.headers)
                    val media = DefaultMediaSourceFactory(DefaultDataSource.Factory(this@PlayerActivity, http))
                        .createMediaSource(MediaItem.Builder().setMediaId(item.id).setUri(s.url).build())
                    exo.setMediaSource(media, app.prefs.resumePosition(item.id))
                    exo.setPlaybackSpeed(app.prefs.speed)
                    exo.prepare()
                    exo.play()
                }
                .onFailure { fail(it.message ?: "Couldn't open this video.") }
        }
    }

    /** Shows why in a toast and moves on to the next item after a short pause, as EmbedActivity does. */
    private fun fail(why: String) {
        Toast.makeText(this, why, Toast.LENGTH_LONG).show()
        if (ui.index < ui.queue.lastIndex) main.postDelayed({ play(ui.index + 1) }, 2500)
    }

    /** Fullscreen turns the screen landscape and hands the controls to the PlayerView's controller. */
    private fun fullscreen(on: Boolean) {
        ui.fullscreen = on
        view.useController = on || app.isTv
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onPause() {
        super.onPause()
        saveResume()
        exo.pause()
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        exo.release()
        super.onDestroy()
    }
}
