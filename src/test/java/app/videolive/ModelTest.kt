/*
 * Plain JUnit checks for the catalog model: merge of several CatalogIndex values, Query filtering
 * of items, and pick of a localised string. Each test builds small inputs inline and compares ids
 * or titles in order, so the order of each result is part of what is checked.
 */
package app.videolive

import app.videolive.model.CatalogIndex
import app.videolive.model.Collection
import app.videolive.model.Facet
import app.videolive.model.FacetValue
import app.videolive.model.Item
import app.videolive.model.Query
import app.videolive.model.merge
import app.videolive.model.pick
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ModelTest {
    private fun item(id: String, title: String = id, tags: List<String> = emptyList(), desc: String? = null) = Item(id, title, desc, tags = tags)

    @Test fun mergeKeepsFirstItemsUnionsFacetValuesAndJoinsNames() {
        val a = CatalogIndex(name = "Hub", updated = "2026-01-02", items = listOf(item("x", "Hub x")),
            facets = listOf(Facet("genre", values = listOf(FacetValue("a")))), collections = listOf(Collection("c1")))
        val b = CatalogIndex(name = "Mine", updated = "2026-03-04", items = listOf(item("x", "Mine x"), item("y")),
            facets = listOf(Facet("genre", values = listOf(FacetValue("a"), FacetValue("b")))), collections = listOf(Collection("c1"), Collection("my")))
        // For the duplicate id x, the first index wins, so "Hub x" stays; y and my are added after
        // the first index's entries.
        val m = merge(listOf(a, b))
        assertEquals("Hub + Mine", m.name)
        // updated takes the later of the two dates.
        assertEquals("2026-03-04", m.updated)
        assertEquals(listOf("Hub x", "y"), m.items.map { it.title })
        assertEquals(listOf("a", "b"), m.facets.single().values.map { it.id })
        assertEquals(listOf("c1", "my"), m.collections.map { it.id })
        // A single index comes back as the same object.
        assertSame(a, merge(listOf(a)))
    }

    @Test fun queryIsAndAcrossFacetsOrWithinAndNeedsEveryKeyword() {
        val items = listOf(
            item("1", "Red Fox", listOf("genre:nature", "lang:en")),
            item("2", "Blue Song", listOf("genre:music", "lang:en"), desc = "a fox sings"),
            item("3", "Green Fox", listOf("genre:nature", "lang:zh")),
        )
        // Tags are OR'd within a facet and AND'd across facets: item 3 fails lang:en.
        assertEquals(listOf("1", "2"), Query(setOf("genre:nature", "genre:music", "lang:en")).apply(items).map { it.id })
        // Keywords match without case and search the description too, which is how item 2 matches
        // "FOX".
        assertEquals(listOf("1", "2", "3"), Query(keywords = listOf("FOX")).apply(items).map { it.id })
        // Every keyword must match, so only Green Fox passes.
        assertEquals(listOf("3"), Query(setOf("lang:zh"), listOf("fox", "green")).apply(items).map { it.id })
        assertEquals(true, Query().isEmpty)
    }

    @Test fun pickFallsBackFromLanguageToZhEnFirstThenFallback() {
        val before = Locale.getDefault()
        try {
            // French is set so each map tests one step of the fallback order.
            Locale.setDefault(Locale.FRENCH)
            assertEquals("Chat", pick(mapOf("en" to "Cat", "fr" to "Chat"), "-"))
            // Without fr, zh is chosen before en.
            assertEquals("猫", pick(mapOf("en" to "Cat", "zh" to "猫"), "-"))
            assertEquals("Cat", pick(mapOf("de" to "Katze", "en" to "Cat"), "-"))
            // With none of fr, zh or en, any other value is used; an empty map gives the fallback.
            assertEquals("Katze", pick(mapOf("de" to "Katze"), "-"))
            assertEquals("-", pick(emptyMap(), "-"))
        } finally {
            // Restored so the changed default locale can't leak into other tests.
            Locale.setDefault(before)
        }
    }
}
