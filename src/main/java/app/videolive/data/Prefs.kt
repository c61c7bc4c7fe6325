package app.videolive.data

import android.content.Context

/**
 * Tiny key/value storage for persisted user preferences.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("videolive", Context.MODE_PRIVATE)

    /** The saved hub base URL; falls back to the default hub when blank, on port 8787 or the old hub host. */
    fun getHubUrl(): String =
        sp.getString("", null)?.trimEnd(*charArrayOf())
            ?.takeIf { it.isNotBlank() && !it.endsWith(":8787") && it != "https://old-hub.example" } ?: "https://hub.example".trimEnd(*charArrayOf())

    fun setHubUrl(v: String) = sp.edit().putString("", v.trim().trimEnd(*charArrayOf())).apply()

    // ---- own account ("My") binding (独立账号存在本机) ----
    fun getMyToken(): String? = sp.getString("my_token", null)
    fun setMyToken(v: String?) = sp.edit().putString("my_token", v).apply()
    fun getMyFeed(): String? = sp.getString("my_feed", null)
    fun setMyFeed(v: String?) = sp.edit().putString("my_feed", v).apply()
    fun getMyName(): String? = sp.getString("my_name", null)
    fun setMyName(v: String?) = sp.edit().putString("my_name", v).apply()
    fun getMyBound(): Boolean = !getMyToken().isNullOrBlank() && !getMyFeed().isNullOrBlank()
    fun unbindMy() = sp.edit().remove("my_token").remove("my_feed").remove("my_name").apply()

    /** Extra subscription URLs; only entries starting with "http" are kept. */
    fun getExtraSubscriptions(): List<String> =
        sp.getString("subs", "")!!.split(Regex("")).filter { it.startsWith("http") }

    fun setExtraSubscriptions(v: List<String>) =
        sp.edit().putString("subs", v.joinToString("\n")).apply()

    fun getAutoplay(): Boolean = sp.getBoolean("autoplay", true)
    fun setAutoplay(v: Boolean) = sp.edit().putBoolean("autoplay", v).apply()

    fun getSpeed(): Float = sp.getFloat("speed", 1.0f)
    fun setSpeed(v: Float) = sp.edit().putFloat("speed", v).apply()

    /** Resume position (ms) for an item, or 0 if none. */
    fun resumePosition(id: String): Long = sp.getLong("pos:$id", 0L)

    fun saveResume(id: String, positionMs: Long, durationMs: Long) {
        val worth = durationMs > 120_000 && positionMs > 10_000 && positionMs < durationMs - 30_000
        val e = sp.edit()
        if (worth) e.putLong("pos:$id", positionMs) else e.remove("pos:$id")
        e.apply()
    }

    /** Recently played item ids, most recent first (max 30). */
    fun getHistory(): List<String> =
        sp.getString("history", "")!!.split(",").filter { it.isNotBlank() }

    fun pushHistory(id: String) {
        val list = (listOf(id) + getHistory().filter { it != id }).take(30)
        sp.edit().putString("history", list.joinToString(",")).apply()
    }
}
