/*
 * Test helpers: a mock collection hub (okhttp3 MockWebServer) that the app is pointed at through its
 * hub URL setting, and the app under Robolectric.
 */
package app.videolive

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.TimeUnit

fun testApp(): VideoLiveApp = ApplicationProvider.getApplicationContext()

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("content-type", "application/json").setBody(body)

/**
 * A hub answering each request through [answer]; else it serves the seed catalog as its index and an
 * empty feed for the linked user, and a 404 for the rest.
 */
fun hub(answer: (RecordedRequest) -> MockResponse?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request) ?: when (request.path) {
            "/index.json" -> json(testApp().assets.open("seed-index.json").reader().readText())
            "/feed/me.json" -> json("""{"collections":[{"id":"my"}]}""")
            else -> json("""{"error":"Not found"}""", 404)
        }
    }
    start()
}

/** A hub answering "METHOD /path" from fixed routes. */
fun hub(vararg routes: Pair<String, MockResponse>): MockWebServer =
    routes.toMap().let { map -> hub { map["${it.method} ${it.requestUrl!!.encodedPath}"] } }

/** Waits through [rule], so that the app's coroutines go on, for the first request to [path] still queued. */
fun MockWebServer.sent(path: String, rule: ComposeTestRule): RecordedRequest {
    var found: RecordedRequest? = null
    rule.waitUntil(5000) {
        while (found == null) found = (takeRequest(0, TimeUnit.SECONDS) ?: break).takeIf { it.path == path }
        found != null
    }
    return found!!
}

/** Waits until a node shows [text], or until none does when [gone]. */
fun ComposeTestRule.waitFor(text: String, gone: Boolean = false) =
    waitUntil(5000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone }

/** The first view of type T in this view's tree. */
inline fun <reified T : View> View.find(): T? = views().firstNotNullOfOrNull { it as? T }

fun View.views(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.views() } ?: emptySequence())

/** Points the app's hub URL setting at [server]. */
fun VideoLiveApp.useHub(server: MockWebServer) = apply { prefs.hubUrl = server.url("/").toString().trimEnd('/') }

fun VideoLiveApp.link() = apply { prefs.myToken = "tok"; prefs.myFeed = "${prefs.hubUrl}/feed/me.json"; prefs.myName = "Ann" }
