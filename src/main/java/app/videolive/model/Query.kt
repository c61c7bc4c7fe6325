/*
 * Filters items by tag facets and by keywords found in the title or description.
 */
package app.videolive.model

data class Query(
    val tags: Set<String> = emptySet(),         // AND across facets, OR within facet
    val keywords: List<String> = emptyList(),   // AND: all must appear
) {
    val isEmpty: Boolean get() = tags.isEmpty() && keywords.isEmpty()

    fun apply(items: List<Item>): List<Item> {
        // The facet is the text before the first ':' (the whole tag if there is none), so genre:a,
        // genre:b, lang:en require genre:a or genre:b, plus lang:en.
        val tagsByFacet = tags.groupBy { it.substringBefore(':') }
        return items.filter { item ->
            tagsByFacet.all { (_, vals) -> vals.any { it in item.tags } } &&
                keywords.all {
                    item.title.contains(it, ignoreCase = true) ||
                        item.desc?.contains(it, ignoreCase = true) == true
                }
        }
    }
}
