/*
 * Holds shared JSON settings, a language-based lookup for localized strings, and merging of
 * several catalog indexes into one. When merging, the first occurrence of each item is kept and
 * facet values are combined.
 */
package app.videolive.model

import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped, and nulls or invalid values for defaulted fields take their defaults.
 */
val catalogJson: Json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

/** 按当前语言取值，依次回退到 zh、en、第一个值，最后用 fallback。 */
fun pick(map: Map<String, String>, fallback: String): String {
    val tag = Locale.getDefault().language
    return map[tag] ?: map["zh"] ?: map["en"] ?: map.values.firstOrNull() ?: fallback
}

/** 多 catalog 合并：项目按 id 去重，facet 值并集，名字用 " + " 拼接。 */
fun merge(indexes: List<CatalogIndex>): CatalogIndex {
    // A single index is returned unchanged, so its name gets no " + " joining.
    if (indexes.size == 1) return indexes[0]
    val items = LinkedHashMap<String, Item>()
    val facets = LinkedHashMap<String, Facet>()
    for (c in indexes) {
        // Earlier indexes win, so a later item with an already-seen id is dropped.
        for (it in c.items) items.putIfAbsent(it.id, it)
        for (f in c.facets) {
            val prev = facets[f.id]
            facets[f.id] = if (prev == null) f else prev.copy(values = (prev.values + f.values).distinctBy { v -> v.id })
        }
    }
    return CatalogIndex(
        name = indexes.joinToString(" + ") { it.name },
        updated = indexes.maxOf { it.updated },
        facets = facets.values.toList(),
        resolvers = indexes.flatMap { it.resolvers }.distinctBy { it.id },
        collections = indexes.flatMap { it.collections }.distinctBy { it.id },
        items = items.values.toList(),
    )
}
