package app.videolive.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.videolive.app
import app.videolive.model.Item
import org.json.JSONObject

/**
 * Plays YouTube and Bilibili embeds inside a WebView
 * (YouTube via the IFrame API for JS control, Bilibili via its player page).
 *
 * The queue can be navigated with the D-pad or media keys, and each video resumes
 * where it was left off.
 */
class EmbedActivity : Activity() {

    companion object {
        /**
         * The queue travels as item ids, not items; load() looks each id up again in the repo, so
         * ids that no longer resolve are dropped.
         */
        private const val EXTRA_QUEUE = "queue"   // String[] of item ids
        private const val EXTRA_INDEX = "index"   // int

        /**
         * Only these two source types are played here; play() sends any item without one of them
         * to PlayerActivity.
         */
        fun isEmbed(type: String?) = when (type) {
            "youtube", "bilibili" -> true
            else -> false
        }

        /**
         * index is not checked here; load() clamps it to the queue once the ids are resolved.
         */
        fun start(context: Context, queue: List<Item>, index: Int) {
            context.startActivity(
                Intent(context, EmbedActivity::class.java)
                    .putExtra(EXTRA_QUEUE, queue.map { it.id }.toTypedArray())
                    .putExtra(EXTRA_INDEX, index)
            )
        }
    }

    /**
     * Set in onCreate before load() runs, so every later method can use them without checks.
     */
    private lateinit var web: WebView
    private lateinit var title: TextView
    private lateinit var hint: TextView
    /**
     * All bridge callbacks, overlay timers and the delayed tap run through this main-looper
     * handler; onDestroy clears it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * queue and index together define the current item, and only play() changes index.
     */
    private var queue: List<Item> = emptyList()
    private var index = 0

    /**
     * Null only while the queue is empty, which load() prevents by finishing; bridge callbacks
     * still guard it with let.
     */
    private val current: Item?
        get() = queue.getOrNull(index)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake during playback and hides the system bars; with immersive sticky
        // a swipe shows them only briefly.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the embeds autoplay without a user gesture, which matters on devices driven
            // only by keys.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Keep playback inside the embeds: navigation to any other host is blocked.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // A null host becomes empty and is refused. Returning true cancels the
                    // navigation, so only hosts ending in one of these suffixes may load.
                    val host = request.url.host.orEmpty()
                    return !host.endsWith("bilibili.com") &&
                            !host.endsWith("youtube.com") &&
                            !host.endsWith("youtube-nocookie.com") &&
                            !host.endsWith("embedhost.example")
                }
                // Tap the Bilibili player once its page has loaded.
                override fun onPageFinished(view: WebView, url: String) {
                    // Runs for any finished page whose URL contains this text; the 1500 ms delay
                    // gives the player time to lay out before the synthetic tap.
                    if (url.contains("bilibili.com")) main.postDelayed({ tapCenter() }, 1500)
                }
            }
            // Exposes Bridge to page scripts as PostGet; the YouTube page calls time, ended and
            // error on it.
            addJavascriptInterface(Bridge(), "PostGet")
        }

        title = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = if (app.isTv) 22f else 16f
            setShadowLayer(8f, 0f, 2f, Color.BLACK)
            setPadding(48, 36, 48, 8)
            maxLines = 2
        }
        hint = TextView(this).apply {
            setTextColor(0xCCFFFFFF.toInt())
            textSize = if (app.isTv) 14f else 12f
            setShadowLayer(8f, 0f, 2f, Color.BLACK)
            setPadding(48, 0, 48, 0)
        }
        // The title stays hidden, so the hint line on its translucent backing is the only visible
        // overlay text.
        title.visibility = View.GONE
        hint.setBackgroundColor(0x99000000.toInt())
        hint.setPadding(28, 12, 28, 12)

        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // The WebView fills the screen and the overlay sits centred near the top.
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(LinearLayout(this.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = false
                isFocusable = false
                addView(title)
                addView(hint)
                // On non-TV devices the overlay is never shown, though play() still sets its text
                // and fade timers.
                visibility = if (app.isTv) View.VISIBLE else View.GONE
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = 140
            })
        })

        // First launch and a later intent to the running instance both go through load(), which
        // replaces the queue.
        load(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent) {
        // Ids missing from the repo are skipped, so the queue can be shorter than the one sent.
        queue = intent.getStringArrayExtra(EXTRA_QUEUE)
            ?.mapNotNull { id -> app.repo.item(id) } ?: emptyList()
        // Nothing could be resolved, so the activity closes rather than showing an empty player.
        if (queue.isEmpty()) { finish(); return }
        // coerceIn on a non-empty range: index 7 into a 3-item queue becomes 2, and -1 becomes 0.
        val start = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(queue.indices)
        play(start)
    }

    /**
     * index is set first so current, the bridge and key handling all see the new item, even when
     * it is then handed off.
     */
    private fun play(i: Int) {
        main.removeCallbacks(skipNext)
        index = i
        val item = queue[i]
        // The first source with an embeddable type wins; any other sources on the item are
        // ignored.
        val source = item.sources.firstOrNull { isEmbed(it.type) }
        if (source == null) {
            // No embeddable source: hand the queue to the regular player.
            PlayerActivity.start(this, queue, i)
            finish()
            return
        }
        // History is recorded only for items that actually play in this activity.
        app.prefs.pushHistory(item.id)

        // On-screen overlay: which one this is, plus how to drive it.
        title.text = item.title
        // Example: the third of five items gives "3 / 5  ", trimmed before joining below.
        val position = if (queue.size > 1) "${index + 1} / ${queue.size}  " else ""
        val keys = if (app.isTv) {
            if (source.type == "youtube") "OK play/pause · ◀ ▶ 10 s"
            else "OK play/pause"
        } else null
        val nav = if (queue.size > 1 && app.isTv) "▲ ▼ previous / next" else null
        // Null parts drop out: one YouTube item on TV shows only the key hint, and on a phone with
        // one item the text is empty.
        hint.text = listOfNotNull(if (queue.size > 1) position.trim() else null, keys, nav)
            .joinToString("  ·  ")
        title.alpha = 1f
        hint.alpha = 1f
        // The old fade is cancelled first so fast next/previous presses don't fade the new text
        // early.
        main.removeCallbacks(hideInfo)
        main.postDelayed(hideInfo, 3500)

        // Resume point in seconds.
        val resumeSec = app.prefs.resumePosition(item.id) / 1000

        // resumeSec is whole seconds from stored milliseconds, so 95400 ms becomes 95.
        if (source.type == "bilibili") {
            // A URL without a BV id gives an empty bvid, and a missing p parameter defaults to
            // page 1.
            val bv = Regex("BV[0-9A-Za-z]{10}").find(source.url)?.value ?: ""
            val p = Regex("[?&]p=(\\d+)").find(source.url)?.groupValues?.get(1) ?: "1"
            // A resume point of 5 s or less starts from the beginning: 5 adds nothing, 6 adds
            // &t=6.
            val start = if (resumeSec > 5) "&t=$resumeSec" else ""
            val url = "https://player.bilibili.com/player.html?bvid=$bv&page=$p" +
                    "&autoplay=1&high_quality=1&danmaku=0$start"
            // Load the player page directly, with a Referer header.
            web.loadUrl(url, mapOf("Referer" to "https://video.embedhost.example/"))
        } else {
            // type is non-null here because isEmbed matched it; the base URL gives the inline page
            // an https origin instead of a data one.
            web.loadDataWithBaseURL("https://video.embedhost.example/", page(source.type!!, source.url, resumeSec), "text/html", "utf-8", null)
        }
    }

    /**
     * Builds a self-contained HTML page; both branches define toggle() and seek(), so key handling
     * can call them on either page.
     */
    private fun page(type: String, url: String, resumeSec: Long): String {
        val style = "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}" +
                "#p,iframe{position:fixed;inset:0;width:100%;height:100%;border:0}</style>"
        return if (type == "youtube") {
            // Takes the 11-character id after watch, youtu.be, shorts, embed or live URLs; no
            // match gives an empty id, which JSONObject.quote turns into a JS string literal.
            val id = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([\\w-]{11})")
                .find(url)?.groupValues?.get(1) ?: ""
            """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">$style</head><body><div id="p"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
var player;
function onYouTubeIframeAPIReady(){
  player = new YT.Player('p', { host: 'https://www.youtube-nocookie.com', videoId: ${JSONObject.quote(id)},
    playerVars: { autoplay: 1, playsinline: 1, rel: 0, start: $resumeSec, fs: 0 },
    events: {
      onReady: function(e){ e.target.playVideo(); },
      onStateChange: function(e){ if (e.data === 0) PostGet.ended(); },
      onError: function(e){ PostGet.error(String(e.data)); }
    } });
  setInterval(function(){ try { PostGet.time(player.getCurrentTime(), player.getDuration()); } catch(x){} }, 4000);
}
function toggle(){ if (!player) return; if (player.getPlayerState() === 1) player.pauseVideo(); else player.playVideo(); }
function seek(d){ if (player) player.seekTo(Math.max(0, player.getCurrentTime() + d), true); }
</script></body></html>"""
        } else {
            // Same BV, page and resume extraction as in play(), but the player sits in an iframe
            // and toggle() and seek() do nothing.
            val bv = Regex("BV[0-9A-Za-z]{10}").find(url)?.value ?: ""
            val p = Regex("[?&]p=(\\d+)").find(url)?.groupValues?.get(1) ?: "1"
            val start = if (resumeSec > 5) "&t=$resumeSec" else ""
            """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">$style</head><body>
<iframe src="https://player.bilibili.com/player.html?bvid=$bv&page=$p&autoplay=1&high_quality=1&danmaku=0$start" allow="autoplay; fullscreen" allowfullscreen referrerpolicy="strict-origin-when-cross-origin"></iframe>
<script>function toggle(){} function seek(d){}</script></body></html>"""
        }
    }

    /**
     * These methods are called on a WebView background thread, so each body is posted to the main
     * handler before it touches state or views.
     */
    private inner class Bridge {
        @JavascriptInterface fun time(sec: Double, dur: Double) =
            main.post {
                current?.let {
                    // Seconds become milliseconds for prefs: a time of 83.6 s and a duration of
                    // 240 s are saved as 83600 and 240000.
                    app.prefs.saveResume(it.id, (sec * 1000).toLong(), (dur * 1000).toLong())
                }
            }
        @JavascriptInterface fun ended() =
            main.post {
                // The resume point of a finished video goes back to zero, so it starts over next
                // time.
                current?.let { app.prefs.saveResume(it.id, 0, 0) }
                // With autoplay off, ending on a middle item just stays put; ending on the last
                // item closes the activity.
                if (app.prefs.autoplay && index < queue.lastIndex) play(index + 1)
                else if (index >= queue.lastIndex) finish()
            }
        @JavascriptInterface fun error(code: String) =
            main.post {
                // The YouTube error code arrives as a string; these four share one message, and
                // any unmapped code is shown with its number.
                val why = when (code) {
                    "150", "101", "153", "152" -> "The owner of this video doesn't allow it to play outside YouTube."
                    "100" -> "This video was removed or made private."
                    else -> "This video can't play right now (${code})."
                }
                // After the toast, a skip to the next item runs 2500 ms later, unless this is the
                // last item, which then stays on screen; play() cancels it when the item changes
                // first.
                Toast.makeText(this@EmbedActivity, why, Toast.LENGTH_LONG).show()
                // Skip to the next item after a short pause.
                if (index < queue.lastIndex) main.postDelayed(skipNext, 2500)
            }
    }

    /**
     * Sends a down/up pair at the WebView centre, 60 ms apart, so the page sees a tap; each event
     * is recycled after dispatch.
     */
    private fun tapCenter() {
        val x = web.width / 2f; val y = web.height / 2f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
               MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
            .forEach { web.dispatchTouchEvent(it); it.recycle() }
    }

    /** The delayed skip after an error. */
    private val skipNext = Runnable { play(index + 1) }

    /**
     * Fades over 400 ms instead of hiding the views, so showInfo can bring them back just by
     * resetting alpha.
     */
    private val hideInfo = Runnable {
        title.animate().alpha(0f).setDuration(400).start()
        hint.animate().alpha(0f).setDuration(400).start()
    }
    /**
     * Like the overlay reset in play() but with a 4000 ms timer, used when a key is handled
     * without changing item.
     */
    private fun showInfo() {
        title.alpha = 1f; hint.alpha = 1f
        main.removeCallbacks(hideInfo)
        main.postDelayed(hideInfo, 4000)
    }

    /** D-pad / keyboard. Up/down, page and channel keys move through the queue; YouTube gets
     *  seek and play/pause through its API, other embeds get OK / play-pause as a tap. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are acted on; key-up events pass straight through.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // Decided on each key press from the current item's first embeddable source, the one
        // play() loaded, and it picks which controls apply below.
        val isYouTube = current?.sources?.firstOrNull { isEmbed(it.type) }?.type == "youtube"

        // Prev/next through the queue.
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                // On the first item nothing moves and the overlay is shown again; the key is
                // consumed either way.
                if (index > 0) play(index - 1) else showInfo()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (index < queue.lastIndex) play(index + 1) else showInfo()
                return true
            }
        }

        // Other embeds: OK / play-pause becomes a tap on the player; other keys go to the page.
        if (!isYouTube) {
            // SPACE is not in this list, unlike the YouTube branch below.
            if (event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                tapCenter(); showInfo(); return true
            }
            // Left, right and all other keys reach the page unchanged.
            return super.dispatchKeyEvent(event)
        }

        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // The page's seek() stops at zero and does nothing before the player object
                // exists, so presses during loading are harmless.
                web.evaluateJavascript("seek(-10)", null); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                web.evaluateJavascript("seek(10)", null); return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                web.evaluateJavascript("toggle()", null); showInfo(); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Passes activity lifecycle on to the WebView so it can pause its content while hidden.
     */
    override fun onPause() { super.onPause(); web.onPause() }
    override fun onResume() { super.onResume(); web.onResume() }
    /**
     * Pending callbacks are cleared before destroy so no delayed play, tap or fade touches the
     * destroyed WebView.
     */
    override fun onDestroy() { main.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy() }
}
