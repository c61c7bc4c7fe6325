/*
 * Holds the app's catalog index in a StateFlow that is seeded at construction from the cached
 * refresh or the bundled seed asset, then updated from the network. refresh fetches the hub index,
 * the bound My Channel feed and any extra subscriptions concurrently, and merges whichever sources
 * succeed. It publishes and caches the result only when the content differs apart from the
 * generation stamp. A separate map of kept items lets item() resolve ids that the catalog lacks,
 * and kept entries win over catalog entries.
 */
package app.videolive.data

import android.content.Context
import android.util.Log
import app.videolive.model.CatalogIndex
import app.videolive.model.Item
import app.videolive.model.catalogJson
import app.videolive.model.merge
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import okhttp3.Request

class CatalogRepository(
    private val context: Context,
    private val http: OkHttpClient,
    private val prefs: Prefs,
) {
    /** Where a successful network refresh is cached. */
    private val cacheFile = File(context.filesDir, "catalog.json")

    /**
     * loadLocal runs during construction and reads cacheFile, so cacheFile must stay declared
     * above this property, because initializers run in order.
     */
    private val _catalog = MutableStateFlow(loadLocal())
    val catalog: StateFlow<CatalogIndex> = _catalog

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /**
     * Items kept outside the loaded catalog, so that [item] can still find them.
     */
    private val extra = ConcurrentHashMap<String, Item>()
    /**
     * A later item with the same id replaces an earlier one, whether it arrives in the same list
     * or in a later call.
     */
    fun keep(items: List<Item>) { items.forEach { extra[it.id] = it } }

    /** Looks up an item among the kept ones first, then in the loaded catalog. */
    fun item(id: String): Item? = extra[id] ?: _catalog.value.items.find { it.id == id }

    private fun loadLocal(): CatalogIndex = runCatching {
        // The saved refresh takes priority; the bundled asset is the fallback.
        val text = if (cacheFile.exists()) cacheFile.readText()
        else context.assets.open("seed-index.json").bufferedReader().readText()
        catalogJson.decodeFromString<CatalogIndex>(text)
    }.getOrElse { t -> Log.w(TAG, "local catalog unreadable", t); CatalogIndex() }

    /**
     * Pulls the hub's index plus My Channel (when bound) and every subscription,
     * in parallel, and merges them.
     *
     * [silent] leaves the refreshing flag untouched.
     */
    suspend fun refresh(silent: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        // A silent refresh still does all the work; only the spinner flag is skipped.
        if (!silent) _refreshing.value = true
        try {
            val urls = buildList {
                add("${prefs.hubUrl}/index.json")
                // The feed is added only when it is non-null and myBound is true.
                prefs.myFeed?.takeIf { prefs.myBound }?.let { add(it) }
                addAll(prefs.extraSubscriptions)
            }
            // Fetch in parallel; failed sources are logged and skipped.
            val fetched = coroutineScope {
                // Each fetch is wrapped in runCatching, so one failing source yields null instead
                // of cancelling its siblings in coroutineScope.
                urls.map { url -> async { runCatching { fetch(url) }.onFailure { Log.w(TAG, "fetch $url", it) }.getOrNull() } }
                    .awaitAll().filterNotNull()
            }
            // The published catalog and cache stay as they were; the finally block still clears
            // the flag on this early return.
            if (fetched.isEmpty()) return@withContext Result.failure(IllegalStateException("Couldn't reach any catalog; showing the saved copy"))
            val merged = merge(fetched)
            // Compare the merged content, ignoring the generation stamp: only
            // persist and republish when something actually changed.
            if (merged.copy(generated = "") == _catalog.value.copy(generated = "")) {
                return@withContext Result.success(Unit)
            }
            Log.i(TAG, "catalog changed: ${_catalog.value.items.size} -> ${merged.items.size} items")
            _catalog.value = merged
            // The catalog is published before it is written, so if the write throws, memory is
            // already updated but the cache on disk is not.
            cacheFile.writeText(catalogJson.encodeToString(merged))
            Result.success(Unit)
        } finally {
            if (!silent) _refreshing.value = false
        }
    }

    private fun fetch(url: String): CatalogIndex {
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (r.code == 404 && url == prefs.myFeed) prefs.unbindMy()   // My Channel feed not found: unbind it
            if (!r.isSuccessful) error("HTTP ${r.code}")
            return catalogJson.decodeFromString(r.body!!.string())
        }
    }

    companion object { private const val TAG = "Catalog" }
}
