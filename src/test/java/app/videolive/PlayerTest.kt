/*
 * Plays a two-item queue through PlayerActivity and its Media3 player under Robolectric. The hub's
 * index defines a page resolver and two items: the first must be resolved by fetching a page and
 * turning its src into a media URL, the second points straight at a media file, and both media
 * URLs serve the same empty WAV so playback ends at once. startQueue() refreshes the catalog,
 * starts the activity from MainActivity and returns its PlayerView; waitUntil then pumps the main
 * looper until the player reaches the state a test expects.
 */
package app.videolive

import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import app.videolive.ui.PlayerActivity
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    // A WAV file with no samples: it plays to its end at once.
    private val wav = Buffer().writeUtf8("RIFF").writeIntLe(36).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1)
        .writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(0).readByteArray()
    private val server = hub { r ->
        val base = r.requestUrl!!.newBuilder("/")!!.build().toString().trimEnd('/')
        when (r.path) {
            "/index.json" -> json("""{"resolvers":[{"id":"pg","match":"^page:(\\w+)$","fetch":"$base/page/$1","extract":"src=\"(\\w+)\"",
                "output":"$base/media/$1.wav"}],"items":[{"id":"a","title":"A","sources":[{"url":"page:one","resolver":"pg"}]},
                {"id":"b","title":"B","sources":[{"url":"$base/media/two.wav"}]}]}""")
            "/page/one" -> json("""<video src="one">""")
            "/media/one.wav", "/media/two.wav" -> json("").setBody(Buffer().write(wav))
            else -> null
        }
    }
    private lateinit var scenario: ActivityScenario<PlayerActivity>

    @After fun stop() { scenario.close(); server.shutdown() }

    private fun startQueue(): PlayerView {
        val app = testApp().useHub(server)
        // Refreshing first makes the queue the hub's items a and b rather than the seed's.
        runBlocking { app.repo.refresh() }
        ActivityScenario.launch(MainActivity::class.java).use { home ->
            home.onActivity { PlayerActivity.start(it, app.repo.catalog.value.items, 0) }
        }
        // Launches the intent PlayerActivity.start recorded on the shadow application.
        scenario = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
        lateinit var view: PlayerView
        scenario.onActivity { view = it.window.decorView.find<PlayerView>()!! }
        return view
    }

    /**
     * Idles the main looper in 20 ms steps while real time passes for the player's threads, for up
     * to 10 s; the final assert fails the test on timeout.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
        assertTrue(check())
    }

    @Test fun startPlaysTheResolvedFirstItem() {
        // Even with autoplay off, the first item is resolved and loaded and goes into history.
        testApp().prefs.autoplay = false
        val player = startQueue().player!!
        waitUntil { player.currentMediaItem != null }
        assertEquals(server.url("/media/one.wav").toString(), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(listOf("a"), testApp().prefs.getHistory())
    }

    @Test fun theEndMovesOnToTheNextItemThenFinishes() {
        val player = startQueue().player!!
        // Item a ends at once and the player moves to b; when b ends too, the activity finishes.
        waitUntil { player.currentMediaItem?.mediaId == "b" }
        waitUntil { player.playbackState == Player.STATE_ENDED }
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
