/*
 * Wraps the collection hub's REST endpoints as suspend functions that each return a Result. Every
 * public method goes through runOnIo, which moves the blocking work to the IO dispatcher and turns
 * any exception into a failed Result. Inside, each method calls call to send one authenticated
 * request, then decodes the JSON reply into a model type or builds a short message from it. Prefs
 * is shared state: it supplies the hub URL and token, and a 401 reply clears the link there.
 */
package app.videolive.agent

import app.videolive.data.Prefs
import app.videolive.model.catalogJson
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin typed OkHttp client for the collection hub, authenticated with the linked
 * bearer token. One method per capability; a non-2xx reply becomes an
 * [IllegalStateException] carrying the hub's `error` message, returned as a failed [Result].
 */
class Api(private val http: OkHttpClient, private val prefs: Prefs) {

    private val json = "application/json".toMediaType()

    /**
     * Sends one blocking request and returns the parsed reply. A null body is sent as none only
     * for GET. Any other method without a body gets "{}", because OkHttp refuses a POST or PATCH
     * with no body. Every failure is thrown as an exception, so callers must go through runOnIo.
     */
    private fun call(method: String, path: String, body: JsonObject? = null): JsonElement {
        // With no stored token, this throws before any network call is made.
        val token = prefs.myToken ?: error("Link your collections first (Settings).")
        val req = Request.Builder()
            .url(prefs.hubUrl + path)
            .header("authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody(json) ?: if (method == "GET") null else "{}".toRequestBody(json))
            .build()
        // use closes the response on every path, including when error throws.
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // A body that is not JSON, or is empty, becomes null instead of throwing, so the
            // status code still decides the outcome.
            val el = runCatching { catalogJson.parseToJsonElement(text) }.getOrNull()
            when {
                // The link is cleared in Prefs before throwing, so later calls stop at the
                // missing-token check.
                res.code == 401 -> { prefs.unbindMy(); error("This device was unlinked. Link your collections again.") }
                !res.isSuccessful -> {
                    // For example, {"error":"List not found"} with status 404 yields "List not
                    // found". A non-JSON 500 reply yields "HTTP 500".
                    val msg = (el as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull ?: "HTTP ${res.code}"
                    error(msg)
                }
                else -> return el ?: JsonObject(emptyMap())
            }
        }
    }

    /** Runs [block] on the IO dispatcher, capturing any failure in the [Result]. */
    private suspend fun <T> runOnIo(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching { block() } }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Public community search, optionally filtered by category / free-text. */
    suspend fun community(category: String?, q: String?): Result<CommunityPage> = runOnIo {
        // Category "all" and blank text are dropped. For example, category "Film & TV" with q
        // "cats" gives "category=Film+%26+TV&q=cats&limit=120", while (null, "") gives just
        // "limit=120".
        val qs = listOfNotNull(category?.takeIf { it != "all" }?.let { "category=${enc(it)}" }, q?.takeIf { it.isNotBlank() }?.let { "q=${enc(it)}" }, "limit=120").joinToString("&")
        catalogJson.decodeFromJsonElement<CommunityPage>(call("GET", "/api/community?$qs"))
    }

    /**
     * If the reply is not a JSON array, the cast throws, and the failure is returned in the
     * Result.
     */
    suspend fun categories(): Result<List<Category>> = runOnIo { (call("GET", "/api/community/categories") as JsonArray).map { catalogJson.decodeFromJsonElement<Category>(it) } }

    /** Agent's OWN collections (metadata only). */
    suspend fun lists(): Result<List<ListMeta>> = runOnIo {
        val el = call("GET", "/api/lists")
        // Accepts either a bare array or an object that wraps the array under "lists". If neither
        // fits, the cast throws and the Result fails.
        val arr = (el as? JsonArray) ?: (el.jsonObject["lists"] as JsonArray)
        arr.map { catalogJson.decodeFromJsonElement<ListMeta>(it) }
    }

    suspend fun list(id: String): Result<ListDetail> = runOnIo { catalogJson.decodeFromJsonElement<ListDetail>(call("GET", "/api/lists/$id")) }

    suspend fun createList(title: String): Result<ListMeta> = runOnIo { catalogJson.decodeFromJsonElement<ListMeta>(call("POST", "/api/lists", buildJsonObject { put("title", title) })) }

    suspend fun renameList(id: String, title: String): Result<Unit> = runOnIo { call("PATCH", "/api/lists/$id", buildJsonObject { put("title", title) }); Unit }

    suspend fun deleteList(id: String): Result<Unit> = runOnIo { call("DELETE", "/api/lists/$id"); Unit }

    /** Add a public copy (by [discoverId]) or a community item (by [communityId]) to a list. Returns a confirmation line. */
    suspend fun addCopy(listId: String, discoverId: String? = null, communityId: String? = null): Result<String> = runOnIo {
        // Only the ids that are non-null are put in the body. With both null, the body is {}.
        val res = call("POST", "/api/lists/$listId/items", buildJsonObject {
            discoverId?.let { put("public_id", it) }
            communityId?.let { put("community_id", it) }
        }).jsonObject
        // Titles of the added entries. Entries without a title are skipped.
        val added = (res["added"] as? JsonArray)?.mapNotNull { it.jsonObject["title"]?.jsonPrimitive?.contentOrNull }.orEmpty()
        val problems = (res["problems"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        // Any added title counts as success even if problems were also reported. With nothing
        // added, the first problem becomes the failure message.
        when {
            added.isNotEmpty() -> "Added: ${added.joinToString(", ")}"
            problems.isNotEmpty() -> error(problems.first())
            else -> error("Nothing was added.")
        }
    }

    /** Flip an item's community visibility; returns the updated item. */
    suspend fun setPublic(listId: String, itemId: String, public: Boolean, category: String? = null): Result<WebItem> = runOnIo {
        catalogJson.decodeFromJsonElement<WebItem>(call("PATCH", "/api/lists/$listId/items/$itemId", buildJsonObject {
            put("public", public)
            category?.let { put("category", it) }
        }))
    }

    /** Re-categorize an item. */
    suspend fun setCategory(listId: String, itemId: String, category: String?): Result<Unit> = runOnIo {
        // A null category is sent as JSON null rather than being left out.
        call("PATCH", "/api/lists/$listId/items/$itemId", buildJsonObject { put("category", category) }); Unit
    }

    suspend fun removeItem(listId: String, itemId: String): Result<Unit> = runOnIo { call("DELETE", "/api/lists/$listId/items/$itemId"); Unit }

    suspend fun report(id: String, reason: String): Result<Unit> = runOnIo { call("POST", "/api/community/$id/report", buildJsonObject { put("reason", reason) }); Unit }
}
