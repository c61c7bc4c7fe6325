/*
 * Turns a source that names a resolver rule into the URL to play. The rule comes from the current
 * catalog's resolvers: its match regex on the source URL fills the fetch URL ($1, $2, ...), that
 * page is fetched with the rule's headers, and its extract regex on the body fills output, the URL
 * to play. A source that names no rule is returned as it is; any failure is a failed Result.
 */
package app.videolive.agent

import app.videolive.data.CatalogRepository
import app.videolive.data.Prefs
import app.videolive.model.Source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class Resolver(private val http: OkHttpClient, private val repo: CatalogRepository, private val prefs: Prefs) {

    suspend fun resolve(source: Source): Result<Source> = withContext(Dispatchers.IO) {
        runCatching {
            val rule = repo.catalog.value.resolvers.find { it.id == source.resolver } ?: return@runCatching source
            val page = Regex(rule.match).find(source.url) ?: error("This link doesn't fit its resolver (${rule.id}).")
            val req = Request.Builder().url(fill(rule.fetch, page)).apply { rule.headers.forEach { (k, v) -> header(k, v) } }.build()
            val body = http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) error("HTTP ${res.code}")
                res.body!!.string()
            }
            val found = Regex(rule.extract).find(body) ?: error("No video found on its page.")
            source.copy(url = fill(rule.output, found), resolver = null)
        }
    }

    /** Puts the match's groups in place of $0, $1, ... in a template. */
    private fun fill(template: String, m: MatchResult) =
        Regex("""\$(\d)""").replace(template) { m.groupValues.getOrElse(it.groupValues[1].toInt()) { "" } }
}
