/*
 * Talks to the hub over HTTP so the phone can link itself to a user's collection and add videos to
 * it. Linking is done either with a pairing code or in two steps, requestCode then signIn, and
 * both store the returned token, feed and name in Prefs. add reads that stored token, sends it as
 * a bearer header, and drops the link when the hub answers 401. Every request goes through the
 * blocking post helper, which the suspend functions run on the IO dispatcher, returning failures
 * as values instead of throwing.
 */
package app.videolive.agent

import android.os.Build
import app.videolive.data.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * "My List" controls on the phone: link a device to the user's collection on the hub and
 * add videos to it.
 */
class MyList(http: OkHttpClient, private val prefs: Prefs) {
    /**
     * Derives a separate client from the one passed in, with 150-second call and read timeouts;
     * the caller's client keeps its own settings.
     */
    private val http = http.newBuilder()
        .callTimeout(150, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .build()
    private val json = "application/json".toMediaType()
    /**
     * Device label sent when linking, trimmed and cut to 60 characters.
     */
    private val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)

    /**
     * Blocking call, so it must run off the main thread, as every caller here does through
     * withContext(Dispatchers.IO).
     */
    private fun post(path: String, body: String, token: String? = null):
        Pair<Int, JsonObject> {
        val req = Request.Builder().url(prefs.hubUrl + path)
            .post(body.toRequestBody(json)).apply {
                if (token != null) header("authorization", "Bearer $token")
            }.build()
        // A body that is not a JSON object becomes an empty object, so callers rely on the status
        // code and see null for every field.
        http.newCall(req).execute().use { res ->
            val o = runCatching { Json.parseToJsonElement(res.body!!.string()).jsonObject }
                .getOrDefault(JsonObject(emptyMap()))
            return res.code to o
        }
    }

    /**
     * Gives null for a missing key or a JSON null; a nested object or array under the key throws,
     * which the callers' runCatching catches.
     */
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull

    /** Link this device with a pairing code. */
    suspend fun pair(code: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = buildJsonObject {
                put("code", code.trim())
                put("device", device)
            }.toString()
            val (status, o) = post("/api/pair", body)
            // error throws, and runCatching turns it into a failed Result carrying the hub's
            // message or, say, "HTTP 404".
            if (status != 200) error(o.str("error") ?: "HTTP $status")
            // Fields missing from the reply are assigned as null.
            prefs.myToken = o.str("token")
            prefs.myFeed = o.str("feed")
            prefs.myName = o.str("name")
            o.str("name") ?: ""
        }
    }

    /** Step 1 of signing in with an email: ask the hub to send a code. */
    suspend fun requestCode(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = buildJsonObject { put("email", email.trim()) }.toString()
            val (status, o) = post("/api/auth/email", body)
            if (status != 200) error(o.str("error") ?: "HTTP $status")
        }
    }

    /** Step 2: exchange the emailed code for a device link. On 200 the device is linked. */
    suspend fun signIn(email: String, code: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = buildJsonObject {
                    put("email", email.trim())
                    put("code", code.trim())
                    put("device", device)
                }.toString()
                // Same reply handling as pair, so either linking route leaves Prefs in the same
                // state.
                val (status, o) = post("/api/auth/device", body)
                if (status != 200) error(o.str("error") ?: "HTTP $status")
                prefs.myToken = o.str("token")
                prefs.myFeed = o.str("feed")
                prefs.myName = o.str("name")
                o.str("name") ?: ""
            }
        }

    data class AddResult(
        val added: Boolean,
        val message: String,
        // video ids added to the collection
        val ids: List<String> = emptyList(),
    )

    /** Send pasted text to the hub to add matching videos to the linked collection. */
    suspend fun add(text: String): AddResult = withContext(Dispatchers.IO) {
        /**
         * Without a stored token the call returns early and nothing is sent.
         */
        val token = prefs.myToken ?: return@withContext AddResult(
            false, "Link your collections first (Settings)")
        runCatching {
            val body = buildJsonObject { put("text", text) }.toString()
            val (status, o) = post("/api/my/add", body, token)
            // A 401 means the token was rejected, so the local link is cleared and the user must
            // link again.
            if (status == 401) {
                prefs.unbindMy()
                return@withContext AddResult(false, "This device was unlinked. Link your collections again.")
            }
            if (status != 200) return@withContext AddResult(false, o.str("error") ?: "HTTP $status")
            // A missing or non-array "added" gives an empty list.
            val added = (o["added"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
            val names = added.mapNotNull { it.str("title") }
            val problems = (o["problems"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
            val lines = buildList {
                if (names.isNotEmpty()) add("Added to your collection: ${names.joinToString(", ")}")
                addAll(problems)
            }
            // For added [{title A, id 1}, {id 2}] and problems ["x"], the result is added = true,
            // message "Added to your collection: A\nx", ids [1, 2]; added depends on titles, so
            // entries without one never set it.
            AddResult(names.isNotEmpty(),
                lines.joinToString("\n").ifBlank { "No playable video found" },
                ids = added.mapNotNull { it.str("id") })
        }.getOrElse { AddResult(false, "Network problem: ${it.message}") }
    }

    /**
     * Matches an http or https link up to the next whitespace character.
     */
    companion object { val URL = Regex("""https?://\S+""") }
}
