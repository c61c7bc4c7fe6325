/*
 * Covers EmbedActivity, which plays queue items whose source names an embed type in a WebView and
 * hands items without one to PlayerActivity. start() keeps the queue in the repository, starts
 * playback from a live MainActivity and launches whichever activity that call asked for. Tests
 * read the WebView's loaded HTML or URL through Robolectric shadows, press D-pad keys to move
 * along the queue, and call the "PostGet" JavaScript interface's ended and error methods by
 * reflection.
 */
package app.videolive

import android.view.KeyEvent
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import app.videolive.model.Item
import app.videolive.model.Source
import app.videolive.ui.EmbedActivity
import app.videolive.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmbedTest {
    private val app = testApp()
    /**
     * yt and bili carry the "youtube" and "bilibili" embed types; plain has none.
     */
    private val yt = Item("y", "Tube", sources = listOf(Source("https://www.youtube.com/watch?v=aqz-KE-bpKQ", "youtube")))
    private val bili = Item("b", "Bili", sources = listOf(Source("https://www.bilibili.com/video/BV1GJ411x7h7?p=2", "bilibili")))
    private val plain = Item("p", "Plain", sources = listOf(Source("https://v.example/p.mp4")))

    /** Starts [queue] at [index] the way the app does, from a running activity; returns the activity started. */
    private fun start(queue: List<Item>, index: Int, via: (android.app.Activity) -> Unit = { PlayerActivity.start(it, queue, index) }): ActivityScenario<EmbedActivity> {
        app.repo.keep(queue)
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity(via) }
        // The shadow application records the intent the start call sent; launching it gives the
        // activity under test.
        return ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    @Test fun embedsPlayTheQueueWithKeysResumeAndTheEnd() {
        // The expected Bilibili URL has t=95, so 95 400 ms is sent as whole seconds.
        app.prefs.saveResume("b", 95_400, 600_000)
        start(listOf(yt, bili), 0).use { s ->
            s.onActivity { a ->
                val web = shadowOf(a.window.decorView.find<WebView>()!!)
                // YouTube is loaded as HTML data naming the video id, while Bilibili is loaded by
                // URL.
                assertTrue(web.lastLoadDataWithBaseURL.data.contains("videoId: \"aqz-KE-bpKQ\""))
                a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
                // D-pad down moves to the next item; the bvid comes from the path and page from
                // p=2.
                assertEquals("https://player.bilibili.com/player.html?bvid=BV1GJ411x7h7&page=2&autoplay=1&high_quality=1&danmaku=0&t=95", web.lastLoadedUrl)
                // History lists the most recent item first.
                assertEquals(listOf("b", "y"), app.prefs.getHistory())
                // Reflection with isAccessible calls the bridge method directly; ending the last
                // item finishes the activity.
                web.getJavascriptInterface("PostGet").let { b -> b.javaClass.getMethod("ended").apply { isAccessible = true }.invoke(b) }
                ShadowLooper.idleMainLooper()
                assertTrue(a.isFinishing)
            }
        }
    }

    @Test fun anErrorIsShownAndAnItemWithoutAnEmbedGoesToThePlayer() {
        start(listOf(yt, bili, plain), 0).use { s ->
            s.onActivity { a ->
                val bridge = shadowOf(a.window.decorView.find<WebView>()!!).getJavascriptInterface("PostGet")
                val error = bridge.javaClass.getMethod("error", String::class.java).apply { isAccessible = true }
                // Error "150" shows this toast.
                error.invoke(bridge, "150")
                ShadowLooper.idleMainLooper()
                assertEquals("The owner of this video doesn't allow it to play outside YouTube.", ShadowToast.getTextOfLatestToast())
                // Moving on by hand before the skip cancels it: the next item stays.
                a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
                // Idling 2.5 s passes the delayed skip; no activity starts, so the manual move
                // cancelled it.
                ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
                assertEquals(null, shadowOf(a).nextStartedActivity)
                // A second error with no manual move lets the skip run to plain, which has no
                // embed, so PlayerActivity starts and this activity finishes.
                error.invoke(bridge, "100")
                ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
                assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
                assertTrue(a.isFinishing)
            }
        }
    }

    @Test fun theStartIndexIsClampedToTheQueue() {
        // Index 7 on a two-item queue starts on bili, the last item.
        start(listOf(yt, bili), 7) { EmbedActivity.start(it, listOf(yt, bili), 7) }.use { s ->
            s.onActivity { a -> assertTrue(shadowOf(a.window.decorView.find<WebView>()!!).lastLoadedUrl.contains("BV1GJ411x7h7")) }
        }
    }
}
