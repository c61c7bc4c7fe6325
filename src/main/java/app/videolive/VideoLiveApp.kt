/*
 * Holds the app-wide objects, each built lazily on first access. One OkHttpClient with 10-second
 * connect and 20-second read timeouts is shared by the repository, resolver, ask agent, list and
 * API clients, and most of them also take the shared Prefs.
 */
package app.videolive

import android.app.Application
import android.content.pm.PackageManager
import app.videolive.agent.Api
import app.videolive.agent.AskAgent
import app.videolive.agent.MyList
import app.videolive.agent.Resolver
import app.videolive.data.CatalogRepository
import app.videolive.data.Prefs
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class VideoLiveApp : Application() {
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
    val prefs: Prefs by lazy { Prefs(this) }
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first reads still create a single
     * instance.
     */
    val repo: CatalogRepository by lazy { CatalogRepository(this, http, prefs) }
    val resolver: Resolver by lazy { Resolver(http, repo, prefs) }
    val ask: AskAgent by lazy { AskAgent(http, prefs) }
    val myList: MyList by lazy { MyList(http, prefs) }
    val api: Api by lazy { Api(http, prefs) }
    val isTv: Boolean by lazy { packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
}
