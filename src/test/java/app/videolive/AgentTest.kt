/*
 * Exercises the agent layer against a scripted mock hub: Api calls on lists and copies, AskAgent's
 * hub-then-local query building, MyList pairing, sign-in and adding, and Resolver's rule-driven
 * rewriting of sources. The hub lambda routes on "METHOD path" and answers with canned JSON,
 * checking the bearer header where a route needs a linked device; any other request falls through
 * to hub()'s default routes. Each test works on the one testApp() instance, so prefs written by
 * one step (token, feed, bound state) shape every later call in that test, and the order of steps
 * inside a test matters.
 */
package app.videolive

import app.videolive.agent.Api
import app.videolive.agent.AskAgent
import app.videolive.agent.MyList
import app.videolive.agent.Resolver
import app.videolive.data.CatalogRepository
import app.videolive.model.Facet
import app.videolive.model.FacetValue
import app.videolive.model.Source
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val app = testApp()
    /**
     * The "Bearer tok" checks make any other token come back 401, which the unlink assertions rely
     * on. The l9 and l8 deletes give a JSON error body and a non-JSON 500, so both error-message
     * paths are covered.
     */
    private val server = hub { r ->
        when ("${r.method} ${r.path}") {
            "GET /api/lists" -> if (r.getHeader("authorization") == "Bearer tok") json("""{"lists":[{"id":"l1","title":"Faves"}]}""") else json("{}", 401)
            "DELETE /api/lists/l9" -> json("""{"error":"List not found"}""", 404)
            "DELETE /api/lists/l8" -> json("<html>", 500)
            "POST /api/lists/l1/items" -> json("""{"added":[{"id":"n1","title":"A"},{"id":"n2"}],"problems":["x"]}""")
            "POST /api/lists/l2/items" -> json("""{"added":[],"problems":["No video z in Discover"]}""")
            "POST /api/ask" -> if (r.body.readUtf8().contains("hub")) json("""{"tags":["genre:music"],"keywords":["live"],"reply":"Music!"}""") else json("{}", 500)
            "POST /api/pair" -> json("""{"token":"t1","feed":"F1","name":"Ann"}""")
            "POST /api/auth/device" -> json("""{"token":"t2","feed":"F2","name":"Bo"}""")
            "POST /api/my/add" -> if (r.getHeader("authorization") == "Bearer tok")
                json("""{"added":[{"title":"A","id":"1"},{"id":"2"}],"problems":["x"]}""") else json("{}", 401)
            "GET /page/river" -> if (r.getHeader("Referer") == "https://ref.example/") json("""{"file":"https://cdn.example/river.mp4"}""") else json("{}", 403)
            else -> null
        }
    }

    @After fun stop() = server.shutdown()

    /**
     * Token "tok" matches the header checks in the routes above; apply returns the app so calls
     * can chain.
     */
    private fun linked() = app.useHub(server).apply { prefs.myToken = "tok"; prefs.myFeed = "F" }

    @Test fun apiNeedsAToken401UnlinksAndErrorsCarryTheHubsMessage() = runBlocking {
        app.useHub(server)
        // With no token the call fails before any request leaves, as the request count of zero
        // checked next shows.
        assertEquals("Link your collections first (Settings).", app.api.lists().exceptionOrNull()!!.message)
        assertEquals(0, server.requestCount)
        linked()
        assertEquals(listOf("Faves"), app.api.lists().getOrThrow().map { it.title })
        assertEquals("List not found", app.api.deleteList("l9").exceptionOrNull()!!.message)
        // A 500 whose body isn't JSON gives a bare "HTTP 500" rather than a hub message.
        assertEquals("HTTP 500", app.api.deleteList("l8").exceptionOrNull()!!.message)
        // A token the hub rejects with 401 both fails the call and clears myBound.
        app.prefs.myToken = "old"
        assertTrue(app.api.lists().isFailure)
        assertFalse(app.prefs.myBound)
    }

    @Test fun addCopyReportsAddedTitlesElseTheFirstProblem() = runBlocking {
        linked()
        // The l1 answer has two added entries, only one titled, plus a problem; "Added: A" shows
        // titled entries are listed and the problem is left out once something was added.
        assertEquals("Added: A", app.api.addCopy("l1", discoverId = "d").getOrThrow())
        // With nothing added, the first problem becomes the failure message.
        assertEquals("No video z in Discover", app.api.addCopy("l2", communityId = "z").exceptionOrNull()!!.message)
    }

    @Test fun askUsesTheHubElseMatchesFacetsLocallyWithoutStopWords() = runBlocking {
        app.useHub(server)
        // "funny" is an alias of comedy, so the local matcher should map it to genre:comedy.
        val facets = listOf(Facet("genre", values = listOf(FacetValue("comedy", aliases = listOf("funny")))))
        val hub = app.ask.ask("hub please", facets)
        assertEquals(setOf("genre:music"), hub.query.tags)
        assertEquals("Music!", hub.reply)
        // Expected keywords show "play", "me" and "something" dropped as stop words and "funny"
        // consumed as a facet alias, leaving "with" and "cats".
        val local = app.ask.ask("Play me something funny with cats", facets)
        assertEquals(setOf("genre:comedy"), local.query.tags)
        assertEquals(listOf("with", "cats"), local.query.keywords)
        assertEquals(null, local.reply)
        // "play the" leaves no tag and no keyword, so askLocal gives the fallback reply.
        assertEquals("Didn't catch that. Try saying it another way?", AskAgent(app.http, app.prefs).askLocal("play the", facets).reply)
    }

    @Test fun pairAndSignInStoreTheLinkAndAddReportsWhatWasAdded() = runBlocking {
        app.useHub(server)
        assertEquals("Link your collections first (Settings)", app.myList.add("https://a.example/v.mp4").message)
        // The code is padded with spaces and still pairs; token, feed and name from the answer
        // land in prefs.
        assertEquals("Ann", app.myList.pair(" 123 ").getOrThrow())
        assertEquals(listOf("t1", "F1", "Ann"), listOf(app.prefs.myToken, app.prefs.myFeed, app.prefs.myName))
        assertEquals("Bo", app.myList.signIn("bo@x.example", "9").getOrThrow())
        assertEquals("t2", app.prefs.myToken)
        // Sign-in left token t2, which /api/my/add rejects with 401; add then reports the unlink
        // text and myBound is cleared.
        assertEquals(MyList.AddResult(false, "This device was unlinked. Link your collections again."), app.myList.add("https://a.example/v.mp4"))
        assertFalse(app.prefs.myBound)
        linked()
        // Titles follow the prefix, problems follow on new lines, and ids of every added entry are
        // returned, untitled ones included.
        assertEquals(MyList.AddResult(true, "Added to your collection: A\nx", listOf("1", "2")), app.myList.add("https://a.example/v.mp4"))
    }

    @Test fun resolverFillsTheRuleElsePlaysAsIsAndFailsWithoutCrashing() = runBlocking {
        app.useHub(server)
        val base = server.url("/").toString().trimEnd('/')
        val rule = """{"resolvers":[{"id":"pg","match":"^page:(\\w+)$","fetch":"$base/page/$1","extract":"\"file\":\"([^\"]+)\"","output":"$1","headers":{"Referer":"https://ref.example/"}}]}"""
        // Written as the catalog cache, which CatalogRepository reads on construction, so the
        // resolver sees the pg rule without a refresh.
        app.filesDir.resolve("catalog.json").writeText(rule)
        val resolver = Resolver(app.http, CatalogRepository(app, app.http, app.prefs), app.prefs)
        assertEquals(Source("https://cdn.example/river.mp4"), resolver.resolve(Source("page:river", resolver = "pg")).getOrThrow())
        // A source with no resolver comes back unchanged.
        assertEquals(Source("https://v.example/a.mp4"), resolver.resolve(Source("https://v.example/a.mp4")).getOrThrow())
        // /page/gone hits the default 404 route, so the fetch fails and resolve returns a failure
        // instead of throwing.
        assertTrue(resolver.resolve(Source("page:gone", resolver = "pg")).isFailure)
        // "other:x" doesn't match the rule's pattern, which also yields a failure.
        assertTrue(resolver.resolve(Source("other:x", resolver = "pg")).isFailure)
    }
}
