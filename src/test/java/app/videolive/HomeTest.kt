/*
 * Runs the home screen and settings against a mock hub under Robolectric and Compose. start()
 * points the app at the given hub, by default one serving only the seed index and the empty feed,
 * and launches MainActivity. Each test then types or clicks through the UI and checks either the
 * text shown or what reached the hub, using sent() for request bodies and headers and waitFor or
 * waitUntil where the app finishes work off the test's own flow.
 */
package app.videolive

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: MockWebServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * hub() with no routes answers every request from its defaults.
     */
    private fun start(hub: MockWebServer = hub()) {
        server = hub
        testApp().useHub(server)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stop() { scenario.close(); server.shutdown() }

    @Test fun startShowsTheSeedShelves() {
        start()
        // These come from the seed catalog the default hub serves.
        rule.onNodeWithText("Featured").assertExists()
        rule.onNodeWithText("Nature").assertExists()
        rule.onNodeWithText("Big Buck Bunny").assertExists()
    }

    @Test fun tagChipFiltersTheHome() {
        start()
        // The News chip selects one item and swaps the shelves for a result count; Clear brings
        // the shelves back.
        rule.onNodeWithText("News").performClick()
        rule.onNodeWithText("1 found").assertExists()
        rule.onNodeWithText("World News Live").assertExists()
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Featured").assertExists()
    }

    @Test fun askingSetsTheQueryFromTheHub() {
        // The hub tags genre:nature, and "2 found" is how many seed items that tag selects.
        start(hub("POST /api/ask" to json("""{"tags":["genre:nature"],"keywords":[],"reply":"Some nature for you"}""")))
        rule.onNodeWithText("Ask for something, or paste links").performTextInput("something calm outdoors")
        rule.onNodeWithText("Ask").performClick()
        rule.waitFor("Some nature for you")
        rule.onNodeWithText("2 found").assertExists()
        rule.onNodeWithText("Morning Forest").assertExists()
    }

    @Test fun pastedLinkIsAddedToMyCollection() {
        start(hub("POST /api/my/add" to json("""{"added":[{"id":"m1","title":"cat.mp4"}],"problems":[]}""")))
        // Linking after launch still takes effect for the add, since the header is checked below.
        testApp().link()
        // Text that holds a URL makes "Find now" send the link to /api/my/add.
        rule.onNodeWithText("Ask for something, or paste links").performTextInput("look https://v.example/cat.mp4")
        rule.onNodeWithText("Find now").performClick()
        rule.waitFor("Added to your collection: cat.mp4")
        // The request carries the token set by link().
        assertEquals("Bearer tok", server.sent("/api/my/add", rule).getHeader("authorization"))
    }

    @Test fun settingsLinkWithAPairingCode() {
        start(hub { r -> if (r.path == "/api/pair") json("""{"token":"t1","feed":"${r.requestUrl!!.resolve("/feed/me.json")}","name":"Ann"}""") else null })
        rule.onNodeWithText("Link").performClick()
        rule.onNodeWithText("Pairing code").performTextInput(" 123456 ")
        rule.onNodeWithText("Link with code").performClick()
        rule.waitFor("Linked as Ann")
        assertEquals("t1", testApp().prefs.myToken)
        // The code arrives without its padding, along with a device field.
        assertEquals("""{"code":"123456","device":"robolectric robolectric"}""", server.sent("/api/pair", rule).body.readUtf8())
    }

    @Test fun savedSubscriptionIsMergedIntoTheHome() {
        start(hub("GET /extra.json" to json("""{"collections":[{"id":"x","title":{"en":"Extra shelf"},"items":["e"]}],"items":[{"id":"e","title":"Extra clip"}]}""")))
        rule.onNodeWithText("Link").performClick()
        // Scrolling first brings the field into view before typing.
        rule.onNodeWithText("Extra subscriptions, one URL per line").performScrollTo().performTextInput(server.url("/extra.json").toString())
        rule.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals(listOf(server.url("/extra.json").toString()), testApp().prefs.extraSubscriptions)
        // Saving starts a refresh off the test thread, so the test waits until item e is in the
        // repository.
        rule.waitUntil(5000) { testApp().repo.item("e") != null }
        // The subscription's shelf is appended after the hub's shelves.
        assertEquals("Extra shelf", testApp().repo.catalog.value.collections.last().title["en"])
    }
}
