/*
 * Builds the three browse screens (Discover, Community, Manage collections) as one adaptive grid
 * of poster cards, plus a reusable dialog that lists actions. BrowsePage keeps all screen state in
 * remembered variables, and its LaunchedEffect blocks fetch categories, collections, community
 * items and a collection's detail, but only once the device is bound; fetched items are handed to
 * app.repo.keep. For each page a when block derives three aligned values: the items shown, a
 * caption per index and a tap handler per index that opens an ActionSheet. Sheets and the text
 * input are nullable state drawn after the grid. Server changes go through mutate, which bumps
 * reload so the fetch effects run again.
 */
package app.videolive.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.videolive.VideoLiveApp
import app.videolive.agent.Category
import app.videolive.agent.CommunityPage
import app.videolive.agent.ListDetail
import app.videolive.agent.ListMeta
import app.videolive.agent.WebItem
import app.videolive.model.Item
import app.videolive.model.pick
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Dialog with a title, an optional subtitle and a scrollable stack of full-width pills, one per
 * action. A tap calls onDismiss before a.run(), so an action that opens a new sheet (such as a
 * confirmation) sets it after the old one was cleared and is not wiped by the dismiss.
 */
@Composable
fun ActionSheet(
    title: String,
    subtitle: String?,
    actions: List<Action>,
    onDismiss: () -> Unit,
) {
    val first = remember { FocusRequester() }
    // The short delay lets the dialog attach the first pill before focus is asked for;
    // requestFocus can throw when the requester is not yet attached, and runCatching drops that
    // instead of crashing.
    LaunchedEffect(Unit) { delay(80); runCatching { first.requestFocus() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
        title = {
            Text(title, maxLines = 3, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                subtitle?.let { Text(it, color = PG.muted, fontSize = 14.sp, lineHeight = 19.sp) }
                // Only index 0 carries the focus requester, and it is drawn as primary unless it
                // is flagged danger; an empty list shows just the subtitle and the Close button.
                actions.forEachIndexed { i, a ->
                    Pill(
                        a.label,
                        { onDismiss(); a.run() },
                        (if (i == 0) Modifier.focusRequester(first) else Modifier).fillMaxWidth(),
                        icon = a.icon,
                        large = true,
                        primary = i == 0 && !a.danger,
                    )
                }
            }
        },
        containerColor = PG.sheet,
    )
}

/**
 * Poster tile: a 16:9 box with the image, or the title's first character on a colour chosen from
 * the item id, a duration badge when durationText gives one, then the title and an optional
 * caption line.
 */
@Composable
internal fun WebCard(
    item: Item,
    line: String?,
    tv: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A focused card grows, rises above its neighbours and gets a bright border.
    var focused by remember { mutableStateOf(false) }
    // Scaling through graphicsLayer does not change layout, so neighbours don't move; a 200dp card
    // is drawn about 212dp wide when focused, and zIndex 1 keeps it over the cards it overlaps.
    val lift by animateFloatAsState(if (focused) 1.06f else 1f, label = "card")
    // onFocusChanged sits before clickable in the chain so it observes the focus target clickable
    // adds; the null indication removes the ripple, leaving scale and border as the only feedback.
    Column(
        modifier
            .zIndex(if (focused) 1f else 0f)
            .graphicsLayer { scaleX = lift; scaleY = lift }
            .onFocusChanged { focused = it.isFocused }
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(posterColor(item.id))
                .border(
                    if (focused) 3.dp else 1.dp,
                    if (focused) Color.White else PG.line,
                    RoundedCornerShape(12.dp),
                ),
        ) {
            if (item.poster != null) {
                AsyncImage(
                    item.poster, item.title, Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // With no poster, the first character of the title stands in; an empty title gives
                // an empty text.
                Text(
                    item.title.take(1), color = Color.White.copy(alpha = .85f),
                    fontSize = 34.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // The badge is placed only when durationText returns non-null, pinned to the
            // bottom-right corner over the image.
            durationText(item)?.let {
                Text(
                    it, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(7.dp)
                        .background(Color(0xB3000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        // Titles wrap to two lines at most and brighten when the card has focus.
        Text(
            item.title,
            color = if (focused) PG.ink else Color(0xFFDDDBE6),
            fontSize = 13.sp, lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 7.dp),
        )
        line?.let {
            Text(
                it, color = PG.muted, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 2.dp),
            )
        }
    }
}

/**
 * Horizontal row of pills keyed by option id, so ids must be unique; a tap reports the id, never
 * the label, and the pill whose id equals selected is drawn as primary.
 */
@Composable
internal fun Chips(
    options: List<Pair<String, String>>,
    selected: String,
    tv: Boolean,
    onPick: (String) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(options, key = { it.first }) { (id, label) ->
            Pill(label, { onPick(id) }, primary = selected == id)
        }
    }
}

@Composable
fun BrowsePage(
    page: Page,
    app: VideoLiveApp,
    onBack: () -> Unit,
    onLink: () -> Unit,
) {
    // System back goes to onBack rather than leaving through the default handler.
    BackHandler(onBack = onBack)
    val tv = app.isTv
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog by app.repo.catalog.collectAsState()

    // Each state is held in a MutableState that the page's pieces take, and read here through it.
    val catsState = remember { mutableStateOf(emptyList<Category>()) }
    var cats by catsState

    fun catLabel(id: String?): String = catLabel(catsState, id)

    val listsState = remember { mutableStateOf(emptyList<ListMeta>()) }
    var lists by listsState
    // Composable of the open action sheet; assigning replaces any sheet already shown, so at most
    // one is visible, and null closes it.
    val sheetState = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    var sheet by sheetState
    // Title, initial text and callback for InputDialog; null hides the dialog.
    val inputState = remember { mutableStateOf<Triple<String, String, (String) -> Unit>?>(null) }
    var input by inputState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Incremented by mutate; it is a key of both fetch effects, so a change reruns the current
    // page's fetch.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    val catState = remember { mutableStateOf("all") }
    var cat by catState
    val qState = remember { mutableStateOf("") }
    var q by qState
    val communityState = remember { mutableStateOf<CommunityPage?>(null) }
    var community by communityState
    // Selected Discover shelf id; "all" shows every shelf.
    val shelfState = remember { mutableStateOf("all") }
    var shelf by shelfState
    // Selected collection on Manage; filled with the first collection when lists arrive, unless
    // one is already chosen.
    val listIdState = remember { mutableStateOf<String?>(null) }
    var listId by listIdState
    val detailState = remember { mutableStateOf<ListDetail?>(null) }
    var detail by detailState

    // Read on every composition; because the effects are keyed on it, a device linked later starts
    // its fetches on the next recomposition.
    val bound = app.prefs.myBound
    LaunchedEffect(bound) {
        if (!bound) return@LaunchedEffect
        app.api.categories().onSuccess { cats = it }
        app.api.lists().onSuccess {
            lists = it
            // Keeps the user's choice; it only fills listId while it is still null.
            if (listId == null) listId = it.firstOrNull()?.id
        }
    }
    // Any change of page, cat, q, reload or bound cancels the running block and starts a new one,
    // which turns the delay into a debounce: typing three letters quickly cancels two pending 350
    // ms waits, and only the last query is sent.
    LaunchedEffect(page, cat, q, reload, bound) {
        if (page != Page.COMMUNITY || !bound) return@LaunchedEffect
        loading = true
        error = null
        // Typing in the search box is debounced.
        delay(if (q.isNotBlank()) 350L else 0L)
        // On success the whole community page replaces the old one; on failure the old items stay
        // and the message is shown.
        app.api.community(cat, q)
            .onSuccess {
                community = it
                app.repo.keep(it.items.map { w -> w.toItem() })
            }
            .onFailure { error = it.message }
        loading = false
    }
    LaunchedEffect(page, listId, reload, bound) {
        // Runs only on Manage with a chosen collection; a missing listId leaves loading untouched
        // and nothing fetched.
        if (page != Page.MANAGE || !bound) return@LaunchedEffect
        val id = listId ?: return@LaunchedEffect
        loading = true
        error = null
        app.api.list(id)
            .onSuccess {
                detail = it
                app.repo.keep(it.items.map { w -> w.toItem() })
            }
            .onFailure { error = it.message }
        loading = false
    }

    // An unbound device is sent to onLink instead.
    fun addTo(discoverId: String) = addTo(bound, onLink, listsState, scope, app, context, sheetState, discoverId)

    fun mutate(block: suspend () -> Result<*>, ok: String) = mutate(scope, app, context, reloadState, listsState, block, ok)

    fun pickCategory(title: String, done: (String) -> Unit) {
        // Before categories load, a single "other" choice keeps the sheet usable; picking calls
        // done with the category id, and done may open a new sheet because ActionSheet has already
        // dismissed.
        val opts = if (cats.isEmpty()) listOf(Category("other", "Other")) else cats
        sheet = {
            ActionSheet(
                title,
                "Pick the category that fits best.",
                opts.map { c -> Action(c.label) { done(c.id) } },
            ) { sheet = null }
        }
    }

    // Shelves with id "my" or starting with "my-" are left out, so "my-2" is dropped while
    // "mystery" stays.
    val discoverShelves = catalog.collections.filterNot { it.id == "my" || it.id.startsWith("my-") }
    // Shelves hold item ids; this map turns them back into catalog items.
    val byId = catalog.items.associateBy { it.id }

    // Each branch must assign all three values; lineOf and onTap take an index into gridItems, so
    // all three must stay aligned.
    val gridItems: List<Item>
    val lineOf: (Int) -> String?
    val onTap: (Int) -> Unit
    when (page) {
        Page.DISCOVER -> {
            val rows = if (shelf == "all") discoverShelves else discoverShelves.filter { it.id == shelf }
            // Shelves A=[1,2] and B=[2,3] give [1,2,3]: distinct drops the repeat and mapNotNull
            // drops ids the catalog lacks.
            gridItems = rows.flatMap { it.items }.distinct().mapNotNull { byId[it] }
            // Caption is the title of the first listed shelf that holds the item, so item 2 above
            // takes A's title; a shelf without a title gives no caption.
            lineOf = { i ->
                rows.firstOrNull { gridItems[i].id in it.items }?.title?.let { pick(it, "Discover") }
            }
            // Play starts the player with the whole grid list at index i; Add copies by Discover
            // id.
            onTap = { i ->
                val item = gridItems[i]
                sheet = {
                    ActionSheet(
                        item.title,
                        null,
                        listOf(
                            Action("Play", Icons.Default.PlayArrow) { PlayerActivity.start(context, gridItems, i) },
                            Action("Add to a collection") { addTo(discoverId = item.id) },
                        ),
                    ) { sheet = null }
                }
            }
        }
        Page.COMMUNITY -> {
            val web = community?.items ?: emptyList()
            // map keeps order, so web[i] and gridItems[i] are the same entry.
            gridItems = web.map { it.toItem() }
            // An item by "x" in "music" (absent from cats) reads "by @x · Music"; with no author
            // only the category remains.
            lineOf = { i ->
                val w = web[i]
                listOfNotNull(w.by?.let { "by @$it" }, catLabel(w.category)).joinToString(" \u00b7 ")
            }
            onTap = { i ->
                sheet = { BrowsePageActionsSheet(web[i], context, gridItems, i, bound, onLink, scope, app, catsState, listsState, sheetState, reloadState) }
            }
        }
        Page.MANAGE -> {
            val web = detail?.items ?: emptyList()
            gridItems = web.map(WebItem::toItem)
            // Order matters: hidden wins over public, public over shareable; an item that can't be
            // shared shows where it came from, Discover when from_public is set, Community
            // otherwise.
            lineOf = { i ->
                val w = web[i]
                when {
                    w.hidden_from_community != null -> "Hidden from Community"
                    w.public -> "Public \u00b7 ${catLabel(w.category)}"
                    w.canShare -> "Private"
                    else -> "From ${if (w.from_public != null) "Discover" else "Community"}"
                }
            }
            // Play is always first and Remove always last; share controls appear only for
            // shareable items not hidden from Community.
            onTap = { i ->
                val w = web[i]
                // The shown cards' own collection, which may lag behind a newly chosen chip.
                val lid = detail!!.id
                val acts = buildList {
                    add(Action("Play", Icons.Default.PlayArrow) { PlayerActivity.start(context, gridItems, i) })
                    if (w.canShare && w.hidden_from_community == null) {
                        if (w.public) {
                            add(Action("Make private") {
                                mutate({ setItemPublic(app, lid, w) }, "Now private")
                            })
                            // Changing the category picks first, then sends setCategory with the
                            // collection and item ids.
                            add(Action("Change category (${catLabel(w.category)})") {
                                pickCategory("Category") { c ->
                                    mutate({ setCategory(app, lid, w, c) }, "Category: ${catLabel(c)}")
                                }
                            })
                        } else {
                            // Sharing needs a category, so the picker opens before share is
                            // called.
                            add(Action("Make public in Community") {
                                pickCategory("Share in Community") { c ->
                                    mutate({ setPublic(app, lid, w, c) }, "Public \u00b7 ${catLabel(c)}")
                                }
                            })
                        }
                    }
                    // Remove replaces this sheet with a confirmation (RemoveItemSheet).
                    add(Action("Remove from this collection", Icons.Default.Delete, true) {
                        BrowseListItemAction(w, scope, context, app, lid, reloadState, listsState, sheetState)()
                    })
                }
                val status = when {
                    w.hidden_from_community != null -> "Hidden from Community by our team: ${w.hidden_from_community}"
                    w.public -> "Public in Community \u00b7 ${catLabel(w.category)}"
                    w.canShare -> "Private: only you see it"
                    else -> "Already public: added from ${if (w.from_public != null) "Discover" else "Community"}"
                }
                sheet = { BrowsePageStatusSheet(w, status, acts, sheetState) }
            }
        }
    }

    val side = if (tv) 48.dp else 16.dp
    val first = remember { FocusRequester() }
    // On TV, focus moves to the Back pill each time the page changes; the delay gives the grid
    // time to lay out the header first.
    LaunchedEffect(page) {
        if (tv) {
            delay(120)
            runCatching { first.requestFocus() }
        }
    }
    // Adaptive columns fit as many as the minimum width allows: a 360dp phone leaves 328dp after
    // padding, and (328+12)/(158+12) gives two columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (tv) 200.dp else 158.dp),
        modifier = Modifier.fillMaxSize().background(PG.bg)
            .then(if (!tv) Modifier.statusBarsPadding() else Modifier),
        contentPadding = PaddingValues(side, if (tv) 24.dp else 4.dp, side, 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (tv) 18.dp else 12.dp),
    ) {
        // The header spans every column, so it sits as one full row above the cards.
        item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
            with(BrowsePageItemContent(
                page, bound, onLink, discoverShelves, tv, gridItems, onBack, first, communityState, detailState,
                loadingState, shelfState, qState, inputState, catState, listsState, listIdState, scope, app, context,
                reloadState, sheetState, errorState,
            )) { Content() }
        }
        // Keys are item ids, so gridItems must hold each id once; Discover's distinct ensures this
        // there.
        itemsIndexed(gridItems, key = { _, it -> it.id }) { i, it ->
            WebCard(it, lineOf(i), tv, Modifier) { onTap(i) }
        }
    }

    // Drawn after the grid so the sheet appears above it.
    sheet?.invoke()
    input?.let { (title, initial, done) ->
        InputDialog(
            title,
            initial,
            confirmLabel = "OK",
            onDismiss = { input = null },
        ) {
            // input is cleared before done runs, so a callback that opens another input is not
            // closed at once.
            input = null
            done(it)
        }
    }
}
