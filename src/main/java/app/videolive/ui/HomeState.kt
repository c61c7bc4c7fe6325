package app.videolive.ui

import app.videolive.model.CatalogIndex
import app.videolive.model.Facet
import app.videolive.model.Item
import app.videolive.model.Query

/** Everything the home screen reads. */
class HomeState(
    val catalog: CatalogIndex,
    val shelves: List<Shelf>,
    val results: List<Item>?,
    val facets: List<Facet>,
    val labels: Map<String, String>,
    val query: Query,
    val askText: String,
    val reply: String?,
    val refreshing: Boolean,
    val bound: Boolean,
    val canFind: Boolean = false,
    val finding: Boolean = false,
    val resume: (Item) -> Long,
)
