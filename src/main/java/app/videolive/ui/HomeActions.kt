package app.videolive.ui

import app.videolive.model.Item

/** Interaction callbacks threaded through the UI. */
class HomeActions(
    val play: (List<Item>, Int) -> Unit,
    val playShelf: (Shelf, Int) -> Unit,
    val openShelf: (Shelf) -> Unit,
    val toggleTag: (String) -> Unit,
    val clear: () -> Unit,
    val setAsk: (String) -> Unit,
    val submitAsk: () -> Unit,
    val openAsk: () -> Unit,
    val openSettings: (Boolean) -> Unit,
    val refresh: () -> Unit,
    val findNow: () -> Unit = {},
    val openPage: (Page) -> Unit = {},
)
