/*
 * Drives the browse screens end to end under Robolectric and Compose: Discover, Community and My
 * collections, each opened from a linked app pointed at a mock hub that keeps state. The hub holds
 * a mutable map of lists, so POST, PATCH and DELETE on /api/lists change what the next GET
 * returns, and tests assert on that map afterwards. Clicks go through the compose rule, and
 * request bodies are checked by pulling the matching recorded request with sent(), which keeps the
 * rule waiting while the app's coroutines send it.
 */
package app.videolive

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h900dp")
class BrowseTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Insertion order keeps Faves before Walks in GET /api/lists; the handlers below change this
     * map.
     */
    private val lists = linkedMapOf("l1" to "Faves", "l2" to "Walks")
    private val server = hub { r ->
        val path = r.requestUrl!!.encodedPath
        // A lambda, so the body is read only by routes that need the title; reading an Okio Buffer
        // consumes it.
        val title = { Json.parseToJsonElement(r.body.readUtf8()).jsonObject["title"]!!.jsonPrimitive.content }
        when ("${r.method} $path") {
            "GET /api/lists" -> json(lists.entries.joinToString(",", "[", "]") { """{"id":"${it.key}","title":"${it.value}","items":1}""" })
            "POST /api/lists" -> title().let { lists["l2"] = it; json("""{"id":"l2","title":"$it"}""") }
            "PATCH /api/lists/l2" -> { lists["l2"] = title(); json("{}") }
            "DELETE /api/lists/l2" -> { lists.remove("l2"); json("{}") }
            "GET /api/lists/l1" -> json("""{"id":"l1","title":"Faves","items":[{"id":"i1","title":"Dog clip"}]}""")
            "PATCH /api/lists/l1/items/i1" -> json("""{"id":"i1","title":"Dog clip","public":true,"category":"pets"}""")
            "DELETE /api/lists/l1/items/i1", "POST /api/community/c1/report" -> json("{}")
            "POST /api/lists/l1/items" -> json("""{"added":[{"id":"n1","title":"Big Buck Bunny"}],"problems":[]}""")
            "GET /api/community/categories" -> json("""[{"id":"pets","label":"Pets","count":1}]""")
            "GET /api/community" -> json(if (r.requestUrl!!.queryParameter("category") == "pets")
                """{"total":1,"items":[{"id":"c1","title":"Cat video","category":"pets"}],"categories":[{"id":"pets","label":"Pets","count":1},{"id":"music","label":"Music","count":1}]}"""
            else """{"total":2,"items":[{"id":"c1","title":"Cat video","category":"pets"},{"id":"c2","title":"Song","category":"music"}],"categories":[{"id":"pets","label":"Pets","count":1},{"id":"music","label":"Music","count":1}]}""")
            else -> null
        }
    }
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stop() { scenario.close(); server.shutdown() }

    private fun open(page: String) {
        // Linking before launch gives the collection screens a token from the start.
        testApp().useHub(server).link()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(page)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun sent(path: String) = server.sent(path, rule).body.readUtf8()

    @Test fun discoverAddsACopyToMyCollection() {
        open("Discover")
        click("Big Buck Bunny")
        click("Add to a collection")
        click("Faves")
        // Adding a Discover item sends only its public id to the chosen list.
        assertEquals("""{"public_id":"bbb"}""", sent("/api/lists/l1/items"))
    }

    @Test fun communityFiltersByCategoryAndReports() {
        open("Community")
        rule.waitFor("Song")
        // Tapping the Pets chip refetches with category=pets; Song leaving the screen confirms the
        // filter took effect.
        click("Pets 1")
        rule.waitFor("Song", gone = true)
        click("Cat video")
        click("Report a problem")
        click("It doesn't play")
        assertEquals("""{"reason":"It doesn't play"}""", sent("/api/community/c1/report"))
    }

    // Creating and renaming go through the input dialog, whose focused text field never lets Compose
    // idle under Robolectric: UiRulesTest calls createList and renameList as its OK does.
    @Test fun myCollectionsDeleteShareAndRemove() {
        open("My collections")
        rule.waitFor("Dog clip")
        // Walks fails to load, so Faves' cards stay, and a change to one goes to Faves.
        click("Walks 1")
        click("Dog clip")
        click("Make public in Community")
        click("Pets")
        // Making an item public sends just the flag and the chosen category.
        assertEquals("""{"public":true,"category":"pets"}""", sent("/api/lists/l1/items/i1"))
        click("Delete")
        // The second "Delete" node is the confirm dialog's button; the first is the one just
        // tapped.
        rule.onAllNodesWithText("Delete")[1].performClick()
        rule.waitFor("Walks 1", gone = true)
        // The hub's map shows l2 gone after the confirmed delete.
        assertEquals(mapOf("l1" to "Faves"), lists)
        click("Faves 1")
        click("Dog clip")
        click("Remove from this collection")
        click("Remove")
        // Checked by method because the removal request has no body to compare.
        assertEquals("DELETE", server.sent("/api/lists/l1/items/i1", rule).method)
    }
}
