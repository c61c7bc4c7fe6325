/*
 * The home screen. HomeScreen builds a HomeState and HomeActions from app.repo, app.prefs, app.ask
 * and app.myList and keeps the screen's own state (query, ask text, reply, the opened shelf); Home
 * draws them: the logo and top pills, the ask field, facet chips, then either the results or the
 * shelves of cards, each card with its resume point as a progress line.
 */
package app.videolive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.videolive.VideoLiveApp
import app.videolive.agent.MyList
import app.videolive.model.Item
import app.videolive.model.Query
import app.videolive.model.pick
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(app: VideoLiveApp, resumed: Int, openPage: (Page) -> Unit, openSettings: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog by app.repo.catalog.collectAsState()
    val refreshing by app.repo.refreshing.collectAsState()
    var query by remember { mutableStateOf(Query()) }
    var askText by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf<String?>(null) }
    var opened by remember { mutableStateOf<Shelf?>(null) }
    var finding by remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf(false) }

    // A silent refresh at start; a refresh the user asks for shows its failure.
    fun refresh(silent: Boolean) = scope.launch { app.repo.refresh(silent).onFailure { if (!silent) reply = it.message } }
    LaunchedEffect(Unit) { refresh(true) }

    fun submit() {
        val text = askText.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            val answer = app.ask.ask(text, catalog.facets)
            query = answer.query
            reply = answer.reply
            opened = null
        }
    }

    val byId = catalog.items.associateBy { it.id }
    // Read so that coming back from the player rebuilds the recent shelf.
    val recent = resumed.let { app.prefs.getHistory().mapNotNull { app.repo.item(it) } }
    val shelves = buildList {
        if (recent.isNotEmpty()) add(Shelf("recent", "Continue watching", recent))
        for (c in catalog.collections) c.items.mapNotNull { byId[it] }.takeIf { it.isNotEmpty() }?.let { add(Shelf(c.id, pick(c.title, c.id), it)) }
    }
    val labels = catalog.facets.flatMap { f -> f.values.map { v -> "${f.id}:${v.id}" to pick(v.label, v.id) } }.toMap()
    val state = HomeState(
        catalog, shelves, opened?.items ?: if (query.isEmpty) null else query.apply(catalog.items),
        catalog.facets, labels, query, askText, reply, refreshing, app.prefs.myBound,
        canFind = MyList.URL.containsMatchIn(askText), finding = finding,
    ) { app.prefs.resumePosition(it.id) }
    val play = { items: List<Item>, i: Int -> PlayerActivity.start(context, items, i) }
    val actions = HomeActions(
        play = play,
        playShelf = { shelf, i -> play(shelf.items, i) },
        openShelf = { opened = it },
        toggleTag = { t -> query = query.copy(tags = if (t in query.tags) query.tags - t else query.tags + t); opened = null },
        clear = { query = Query(); opened = null; reply = null },
        setAsk = { askText = it },
        submitAsk = ::submit,
        openAsk = { asking = true },
        openSettings = openSettings,
        refresh = { refresh(false) },
        findNow = {
            if (!finding) {
                finding = true
                scope.launch {
                    val r = app.myList.add(askText)
                    reply = r.message
                    if (r.added) askText = ""
                    finding = false
                    app.repo.refresh(true)
                }
            }
        },
        openPage = openPage,
    )
    Home(state, actions, app.isTv)
    if (asking) InputDialog("Ask", askText, "Ask", { asking = false }) { askText = it; asking = false; submit() }
}

@Composable
fun Home(state: HomeState, actions: HomeActions, tv: Boolean) {
    val side = if (tv) 48.dp else 16.dp
    LazyColumn(
        Modifier.fillMaxSize().background(PG.bg).then(if (!tv) Modifier.statusBarsPadding() else Modifier),
        contentPadding = PaddingValues(side, 16.dp, side, 40.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item(key = "top") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Logo()
                    Spacer(Modifier.weight(1f))
                    Pill(if (state.refreshing) "Refreshing\u2026" else "Refresh", actions.refresh)
                    Pill(if (state.bound) "Settings" else "Link", { actions.openSettings(!state.bound) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Page.entries.forEach { p -> Pill(p.title, { actions.openPage(p) }) }
                }
                // On a TV the ask input is the InputDialog; elsewhere a text field.
                if (tv) Pill(state.askText.ifBlank { "Ask for something to watch" }, actions.openAsk, icon = Icons.Filled.Search)
                else OutlinedTextField(
                    state.askText, actions.setAsk, Modifier.fillMaxWidth(),
                    placeholder = { Text("Ask for something, or paste links") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { actions.submitAsk() }),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!tv) Pill("Ask", actions.submitAsk)
                    if (state.canFind) Pill(if (state.finding) "Finding\u2026" else "Find now", actions.findNow, primary = true)
                    if (!state.query.isEmpty || state.results != null) Pill("Clear", actions.clear, icon = Icons.Filled.Close)
                }
                state.reply?.let { Text(it, color = PG.accent, fontSize = 14.sp) }
                for (f in state.facets) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(f.values, key = { it.id }) { v ->
                        val tag = "${f.id}:${v.id}"
                        Pill(state.labels[tag] ?: v.id, { actions.toggleTag(tag) }, selected = tag in state.query.tags)
                    }
                }
            }
        }
        val results = state.results
        if (results != null) item(key = "results") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${results.size} found", color = PG.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                CardRow(results, state, tv) { actions.play(results, it) }
            }
        } else items(state.shelves, key = { it.key }) { shelf ->
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(shelf.title, Modifier.clickable { actions.openShelf(shelf) },
                    color = PG.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                CardRow(shelf.items, state, tv) { actions.playShelf(shelf, it) }
            }
        }
    }
}

/** A row of cards; a card's resume point is drawn as a line under it, as a part of its length. */
@Composable
private fun CardRow(items: List<Item>, state: HomeState, tv: Boolean, onPlay: (Int) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(if (tv) 18.dp else 12.dp)) {
        itemsIndexed(items, key = { _, it -> it.id }) { i, item ->
            Column(Modifier.width(if (tv) 220.dp else 158.dp)) {
                val done = item.duration?.takeIf { it > 0 }?.let { state.resume(item) / (it * 1000f) } ?: 0f
                if (done > 0f) Box(Modifier.fillMaxWidth().height(3.dp).background(PG.line)) {
                    Box(Modifier.fillMaxWidth(done.coerceAtMost(1f)).height(3.dp).background(PG.accent))
                }
                WebCard(item, null, tv, Modifier) { onPlay(i) }
            }
        }
    }
}
