/*
 * Checks Prefs and CatalogRepository against the Robolectric file system and small route-table
 * hubs. Prefs tests write a value and read it back to show how it is normalised; repository tests
 * write or delete catalog.json in filesDir to steer which catalog a fresh repository starts from,
 * then call refresh() to see how failed sources, unchanged content and a missing personal feed are
 * handled.
 */
package app.videolive

import app.videolive.data.CatalogRepository
import app.videolive.data.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = testApp()
    private val prefs = Prefs(app)
    /**
     * The cache file the repository reads when built and rewrites after a refresh.
     */
    private val cache = File(app.filesDir, "catalog.json")
    /**
     * Each call builds a new repository, so it reads the cache afresh; all share this prefs.
     */
    private fun repo() = CatalogRepository(app, app.http, prefs)

    @Test fun hubUrlFallsBackToTheDefaultWhenBlankOnPort8787OrTheOldHost() {
        // Each of these stored values reads back as the build's default hub.
        for (bad in listOf("  ", "http://127.0.0.1:8787", "https://old-hub.example")) {
            prefs.hubUrl = bad
            assertEquals(BuildConfig.DEFAULT_HUB, prefs.hubUrl)
        }
        // Surrounding spaces are trimmed and a different port is kept.
        prefs.hubUrl = " http://127.0.0.1:8790 "
        assertEquals("http://127.0.0.1:8790", prefs.hubUrl)
    }

    @Test fun subscriptionsReadBackOnePerLineKeepingOnlyHttp() {
        prefs.extraSubscriptions = listOf("https://a.example/i.json", "ftp://b.example/i.json", "http://c.example/i.json")
        // The ftp entry is dropped on read; http and https stay in order.
        assertEquals(listOf("https://a.example/i.json", "http://c.example/i.json"), prefs.extraSubscriptions)
    }

    @Test fun resumeIsKeptOnlyPastTenSecondsBeforeTheLastThirtyOfALongItem() {
        // 60 s into a 600 s item is kept.
        prefs.saveResume("a", 60_000, 600_000)
        assertEquals(60_000, prefs.resumePosition("a"))
        // 10 s is not past the first ten seconds, 570 s is inside the last thirty, and a 120 s
        // item is short; each clears the saved position to 0.
        for ((pos, dur) in listOf(10_000L to 600_000L, 570_000L to 600_000L, 60_000L to 120_000L)) {
            prefs.saveResume("a", pos, dur)
            assertEquals(0, prefs.resumePosition("a"))
        }
    }

    @Test fun historyIsMostRecentFirstWithoutRepeatsAndAtMostThirty() {
        (1..35).forEach { prefs.pushHistory("i$it") }
        prefs.pushHistory("i20")
        val h = prefs.getHistory()
        assertEquals(30, h.size)
        assertEquals(listOf("i20", "i35", "i34"), h.take(3))
        assertEquals(1, h.count { it == "i20" })
    }

    @Test fun theCacheWinsOverTheSeed() {
        cache.writeText("""{"name":"Cached","items":[{"id":"c","title":"C"}]}""")
        // With a cache present, the repository starts from it; once the cache is deleted it starts
        // from the seed.
        assertEquals("Cached", repo().catalog.value.name)
        cache.delete()
        assertEquals("Seed", repo().catalog.value.name)
    }

    @Test fun aFailedSourceIsSkippedAndAllFailedKeepsTheSavedCopy() = runBlocking {
        // index.json fails with a 500 and gone.json falls to the default 404, so Extra is the only
        // source that loads.
        val server = hub("GET /extra.json" to json("""{"name":"Extra","items":[{"id":"e","title":"E"}]}"""), "GET /index.json" to json("oops", 500))
        prefs.hubUrl = server.url("/").toString().trimEnd('/')
        prefs.extraSubscriptions = listOf(server.url("/extra.json").toString(), server.url("/gone.json").toString())
        val repo = repo()
        // One good source is enough for refresh to succeed and to rewrite the cache.
        assertTrue(repo.refresh().isSuccess)
        assertEquals("Extra", repo.catalog.value.name)
        assertTrue(cache.readText().contains("Extra"))
        prefs.extraSubscriptions = emptyList()
        // Now only the failing index is left; refresh fails, yet the catalog keeps Extra and
        // refreshing goes back to false.
        assertTrue(repo.refresh().isFailure)
        assertEquals("Extra", repo.catalog.value.name)
        assertFalse(repo.refreshing.value)
        server.shutdown()
    }

    @Test fun unchangedContentIsNotRewrittenAndAMissingMyFeedUnlinks() = runBlocking {
        // Only the index route exists, so the personal feed at /feed/gone.json gets a 404.
        val server = hub("GET /index.json" to json("""{"name":"Hub","generated":"1"}"""))
        prefs.hubUrl = server.url("/").toString().trimEnd('/')
        prefs.myToken = "t"; prefs.myFeed = server.url("/feed/gone.json").toString()
        val repo = repo()
        repo.refresh()
        // The missing feed unlinks the device.
        assertFalse(prefs.myBound)
        cache.writeText("""{"name":"Hub","generated":"0"}""")
        // Refreshing to the same hub content leaves the hand-written cache untouched, so an
        // unchanged refresh skips the write.
        assertTrue(repo.refresh().isSuccess)
        assertEquals("""{"name":"Hub","generated":"0"}""", cache.readText())
        server.shutdown()
    }
}
