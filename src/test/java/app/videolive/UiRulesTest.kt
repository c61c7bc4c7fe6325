/*
 * Checks, under Robolectric, that the collection dialogs trim titles and keep a fake server's
 * lists in step, and that QueuePlayer's previous action restarts only past three seconds. The
 * first test links the app to an in-process handler whose map records what the client sent; the
 * second wraps an ExoPlayer whose position and live state are set by hand.
 */
package app.videolive

import androidx.compose.runtime.mutableStateOf
import app.videolive.agent.ListMeta
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.videolive.ui.QueuePlayer
import app.videolive.ui.createList
import app.videolive.ui.renameList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiRulesTest {
    @Test fun createAndRenameACollectionAsTheInputDialogsDo() = runBlocking {
        val lists = linkedMapOf("l1" to "Faves")
        // POST always creates l2, so only that id can be renamed here.
        val server = hub { r ->
            val title = { Json.parseToJsonElement(r.body.readUtf8()).jsonObject["title"]!!.jsonPrimitive.content }
            when ("${r.method} ${r.path}") {
                "GET /api/lists" -> json(lists.entries.joinToString(",", "[", "]") { """{"id":"${it.key}","title":"${it.value}"}""" })
                "POST /api/lists" -> title().let { lists["l2"] = it; json("""{"id":"l2","title":"$it"}""") }
                "PATCH /api/lists/l2" -> { lists["l2"] = title(); json("{}") }
                else -> null
            }
        }
        val app = testApp().useHub(server).link()
        val all = mutableStateOf(emptyList<ListMeta>())
        val selected = mutableStateOf<String?>("l1")
        // The padded title checks trimming: the list shows Trips and the selection moves from l1
        // to l2.
        createList(app, " Trips ", app, all, selected)
        assertEquals(listOf("Faves", "Trips"), all.value.map { it.title })
        assertEquals("l2", selected.value)
        renameList(app, all.value[1], " Walks ").getOrThrow()
        // The map holds Walks, so the rename trims before sending too.
        assertEquals(mapOf("l1" to "Faves", "l2" to "Walks"), lists)
        server.shutdown()
    }

    @Test fun previousRestartsAfterThreeSecondsElseGoesBackAndLiveAlwaysGoesBack() {
        var position = 0L
        var live = false
        val seeks = mutableListOf<Long>()
        var backs = 0
        val inner = object : ForwardingPlayer(ExoPlayer.Builder(testApp()).build()) {
            override fun getCurrentPosition() = position
            override fun isCurrentMediaItemLive() = live
            // Seeks are recorded, not performed.
            override fun seekTo(positionMs: Long) { seeks += positionMs }
        }
        val player = QueuePlayer(inner, { false }, { true }, {}, { backs++ })
        // At exactly 3000 ms it goes back, so a restart needs more than three seconds; 3001 seeks
        // to 0.
        position = 3000; player.seekToPrevious()
        assertEquals(1, backs)
        position = 3001; player.seekToPrevious()
        assertEquals(listOf(0L), seeks)
        // A live item goes back even at 9000 ms.
        live = true; position = 9000; player.seekToPrevious()
        assertEquals(2, backs)
        assertEquals(true, player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
    }
}
