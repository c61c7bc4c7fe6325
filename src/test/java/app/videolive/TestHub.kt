/*
 * Test helpers: a mock collection hub (okhttp3 MockWebServer) that the app is pointed at through its
 * hub URL setting, and the app under Robolectric.
 */
package app.videolive

import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.TimeUnit

fun testApp(): VideoLiveApp = ApplicationProvider.getApplicationContext()

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("content-type", "application/json").setBody(body)

/** A hub answering each request through [answer]; a null answer is a 404. */
fun hub(answer: (RecordedRequest) -> MockResponse?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request) ?: json("""{"error":"Not found"}""", 404)
    }
    start()
}

/** A hub answering "METHOD /path" from fixed routes. */
fun hub(vararg routes: Pair<String, MockResponse>): MockWebServer =
    routes.toMap().let { map -> hub { map["${it.method} ${it.requestUrl!!.encodedPath}"] } }

/** The first request still queued for [path], skipping those before it. */
fun MockWebServer.sent(path: String): RecordedRequest = generateSequence { takeRequest(5, TimeUnit.SECONDS) }.first { it.path == path }

/** Points the app's hub URL setting at [server]. */
fun VideoLiveApp.useHub(server: MockWebServer) = apply { prefs.hubUrl = server.url("/").toString().trimEnd('/') }

fun VideoLiveApp.link() = apply { prefs.myToken = "tok"; prefs.myFeed = "${prefs.hubUrl}/feed/me.json"; prefs.myName = "Ann" }
