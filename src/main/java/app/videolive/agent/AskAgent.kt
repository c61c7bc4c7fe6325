/*
 * Turns typed or spoken text into a Query of facet tags and keywords, plus an optional reply. ask
 * runs on the IO dispatcher and first posts the text to the hub's /api/ask endpoint. Any
 * exception, unsuccessful status or unparseable body falls back to askLocal, which matches the
 * text against the supplied facets offline.
 */
package app.videolive.agent

import app.videolive.data.Prefs
import app.videolive.model.Facet
import app.videolive.model.Query
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AskAgent(http: OkHttpClient, private val prefs: Prefs) {
    data class Answer(val query: Query, val reply: String?)

    /**
     * The derived client shares the parent's connection pool but caps each whole call at 6
     * seconds, so a slow hub falls back quickly.
     */
    private val http = http.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()

    suspend fun ask(text: String, facets: List<Facet>): Answer = withContext(Dispatchers.IO) {
        runCatching { askHub(text) }.getOrNull() ?: askLocal(text, facets)
    }

    private fun askHub(text: String): Answer? {
        val body = buildJsonObject { put("q", text) }.toString()
        val req = Request.Builder()
            .url("${prefs.hubUrl}/api/ask")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return null
            val o = Json.parseToJsonElement(res.body!!.string()) as JsonObject
            // A missing or non-array key gives an empty list, and null entries are dropped.
            fun list(k: String) = (o[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
            return Answer(Query(list("tags").toSet(), list("keywords")), o["reply"]?.jsonPrimitive?.contentOrNull)
        }
    }

    // Offline fallback: a facet value is tagged when its id, a label or an alias
    // appears in the text. The remaining tokens of two or more characters become keywords.
    fun askLocal(text: String, facets: List<Facet>): Answer {
        val q = text.lowercase()
        var rest = q
        val tags = LinkedHashSet<String>()
        for (f in facets) for (v in f.values) {
            val terms = (listOf(v.id) + v.label.values + v.aliases)
                .map { it.lowercase() }
                .filter { it.length >= 2 || it.any { c -> c.code > 127 } }
            val hit = terms.firstOrNull { q.contains(it) } ?: continue
            tags.add("${f.id}:${v.id}")
            // The matched term is blanked so it does not also become a keyword. For example, "play
            // comedy" matching value id comedy tags it, leaves "play ", and EN_STOP then drops
            // "play". Each value adds at most one tag and blanks only its first matching term.
            rest = rest.replace(hit, " ")
        }
        val words = rest.replace(CHINESE_STOP, " ").split(Regex("[\\s,，。!?！？]+"))
            .filter { it.length >= 2 && it !in EN_STOP }
        val reply = if (tags.isEmpty() && words.isEmpty()) "Didn't catch that. Try saying it another way?" else null
        return Answer(Query(tags, words), reply)
    }

    companion object {
        private val CHINESE_STOP = Regex("我想|想看|来点|来个|给我|有没有|一些|一部|一个|的|吧|呢|看")
        private val EN_STOP = setOf("play", "watch", "some", "the", "me", "want", "to", "show", "something")
    }
}
