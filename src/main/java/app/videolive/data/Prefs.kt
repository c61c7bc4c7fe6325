package app.videolive.data

import android.content.Context

/**
 * Tiny key/value storage for persisted user preferences.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("videolive", Context.MODE_PRIVATE)

    /** The saved hub base URL; falls back to the default hub when blank, on port 8787 or the old hub host. */
    var hubUrl: String
        get() = sp.getString("", null)?.trimEnd(*charArrayOf())
            ?.takeIf { it.isNotBlank() && !it.endsWith(":8787") && it != "https://old-hub.example" } ?: "https://hub.example".trimEnd(*charArrayOf())
        set(v) = sp.edit().putString("", v.trim().trimEnd(*charArrayOf())).apply()

    // ---- own account ("My") binding (独立账号存在本机) ----
    var myToken: String?
        get() = sp.getString("my_token", null)
        set(v) = sp.edit().putString("my_token", v).apply()
    var myFeed: String?
        get() = sp.getString("my_feed", null)
        set(v) = sp.edit().putString("my_feed", v).apply()
    var myName: String?
        get() = sp.getString("my_name", null)
        set(v) = sp.edit().putString("my_name", v).apply()
    val myBound: Boolean get() = !myToken.isNullOrBlank() && !myFeed.isNullOrBlank()
    fun unbindMy() = sp.edit().remove("my_token").remove("my_feed").remove("my_name").apply()

    /** Extra subscription URLs; only entries starting with "http" are kept. */
    var extraSubscriptions: List<String>
        get() = sp.getString("subs", "")!!.split("\n").filter { it.startsWith("http") }
        set(v) = sp.edit().putString("subs", v.joinToString("\n")).apply()

    var autoplay: Boolean
        get() = sp.getBoolean("autoplay", true)
        set(v) = sp.edit().putBoolean("autoplay", v).apply()

    var speed: Float
        get() = sp.getFloat("speed", 1.0f)
        set(v) = sp.edit().putFloat("speed", v).apply()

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
