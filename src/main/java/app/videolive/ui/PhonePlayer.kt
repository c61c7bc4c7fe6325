/*
 * Shows a phone-style vertical swipe feed of queue items, with a single shared PlayerView attached
 * to whichever page is current. PhonePlayer builds a pager from PlayerUiState. Settled swipes go
 * up through onSelect, and later changes to ui.index scroll the pager back into line, so the state
 * stays in charge of the index. Each page stacks the poster, then the video (current page only),
 * then either the portrait overlay or, in fullscreen, a fading landscape title. SeekBar polls the
 * player position and sends seeks back on a tap or at the end of a drag.
 */
package app.videolive.ui

import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.videolive.model.Item
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun PhonePlayer(ui: PlayerUiState, view: PlayerView, player: Player, onSelect: (Int) -> Unit, onFullscreen: (Boolean) -> Unit, onBack: () -> Unit) {
    // Changing ui.version throws away everything inside and rebuilds it, so the pager state is
    // recreated at ui.index; rememberPagerState alone reads initialPage only on first composition.
    key(ui.version) {
    // pageCount reads ui.queue.size on every call, so the page count follows the queue; an empty
    // queue gives zero pages.
    val pager = rememberPagerState(initialPage = ui.index, pageCount = { ui.queue.size })

    // settledPage (not currentPage) so onSelect fires once a new page has snapped into view
    LaunchedEffect(pager) { snapshotFlow { pager.settledPage }.collect { if (it != ui.index) onSelect(it) } }
    // sync the pager to external index changes
    LaunchedEffect(ui.index) {
        // Checking currentPage first skips a needless animation when a user swipe already put the
        // pager on the index that onSelect reported.
        if (pager.currentPage != ui.index) pager.animateScrollToPage(ui.index)
    }

    // Vertical swiping is turned off in fullscreen so items can't change under the landscape view.
    // Keying pages by item id keeps each page's state tied to its item when the queue changes,
    // with the page index used when no item or id is found.
    VerticalPager(state = pager,
        modifier = Modifier.fillMaxSize().background(Color.Black),
        beyondViewportPageCount = 1,
        userScrollEnabled = !ui.fullscreen,
        key = { ui.queue.getOrNull(it)?.id ?: it }) { page ->
        val item = ui.queue.getOrNull(page) ?: return@VerticalPager
        // Children draw in order, so the poster is lowest, the video covers it, and the overlay
        // sits on top.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // poster under the video, visible while the stream is not drawing
            item.poster?.let { poster ->
                AsyncImage(model = poster, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // one shared PlayerView is moved onto the current page
            if (page == ui.index) AndroidView(modifier = Modifier.fillMaxSize(),
                factory = { (view.parent as? ViewGroup)?.removeView(view); view })

            // The portrait overlay is drawn on neighbour pages too, so their text shows while
            // swiping; the current flag limits taps, the play hint and the seek bar to the active
            // page.
            if (!ui.fullscreen) PortraitOverlay(item, page, ui, player, page == ui.index, onFullscreen, onBack)
            else if (page == ui.index) {
                // landscape: title over the video while the controls are shown
                AnimatedVisibility(visible = ui.controls, enter = fadeIn(), exit = fadeOut()) {
                    // Fades in and out with ui.controls, so it shows only while the landscape
                    // controls are up.
                    LandscapeTitle(item)
                }
            }
        }
    }
    }
}

@Composable
private fun PortraitOverlay(item: Item, page: Int, ui: PlayerUiState, player: Player,
    current: Boolean, onFullscreen: (Boolean) -> Unit, onBack: () -> Unit) {
    // Lives as long as this page stays composed, so it resets when the page falls more than one
    // page off screen or when ui.version changes.
    var expanded by remember { mutableStateOf(false) }
    // tapping anywhere on the page toggles play/pause of the current item
    Box(Modifier.fillMaxSize().pointerInput(current) {
        // Keying pointerInput on current restarts the detector when the page becomes current;
        // without that the handler would keep an old value and ignore taps, or act on a page that
        // isn't playing.
        detectTapGestures(onTap = { if (current) if (player.isPlaying) player.pause() else player.play() })
    }, contentAlignment = Alignment.TopStart) {
        // scrims so the top bar and the bottom texts read against any video frame
        Box(Modifier.fillMaxWidth().height(120.dp).background(Brush.verticalGradient(listOf(Color(0x88000000), Color.Transparent))))
        // The bottom scrim is taller than the top one because it backs the title, description,
        // next-up line and seek bar.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(320.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))))
        // back + position (top-left)
        Row(Modifier.statusBarsPadding().padding(start = 6.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 44dp circle gives a bigger touch target than the icon alone.
            Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
            }
            // The position is one-based: page 0 of a five-item queue reads "1 / 5".
            Text("${page + 1} / ${ui.queue.size}", color = Color.White.copy(0.8f), fontSize = 13.sp)
        }
        // play hint while the current item is paused
        if (current && !ui.playing)
            // Uses ui.playing rather than player.isPlaying, so the hint changes when the state
            // recomposes.
            Box(Modifier.align(Alignment.Center).size(76.dp).clip(CircleShape)
                .background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, "Play", Modifier.size(48.dp), tint = Color.White)
            }
        // fullscreen button (bottom-right, above the seek bar)
        Column(
            Modifier.align(Alignment.BottomEnd)
                .navigationBarsPadding().padding(end = 10.dp, bottom = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // This button only ever asks to enter fullscreen.
            Box(Modifier.size(48.dp).clip(CircleShape).background(Color(0x40000000))
                .clickable { onFullscreen(true) }, contentAlignment = Alignment.Center) {
                Icon(painterResource(androidx.media3.ui.R.drawable.exo_icon_fullscreen_enter),
                    "Fullscreen", Modifier.size(26.dp), tint = Color.White)
            }
            Text("Full", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
        }
        // bottom-left: title, description and a next-up line; tapping toggles the expanded text
        Column(Modifier.align(Alignment.BottomStart).navigationBarsPadding()
            .padding(start = 16.dp, end = 76.dp, bottom = 30.dp)
            .clickable { expanded = !expanded },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A tap on the column raises the title limit from 2 to 4 lines.
            Text(item.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                lineHeight = 22.sp, maxLines = if (expanded) 4 else 2, overflow = TextOverflow.Ellipsis)
            // Collapses runs of whitespace, newlines included, into single spaces. The description
            // is then dropped if it is empty or the same as the title, so the same text never
            // shows twice.
            item.desc?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() && it != item.title }?.let {
                Text(it, color = Color.White.copy(0.85f), fontSize = 14.sp, lineHeight = 19.sp,
                    maxLines = if (expanded) 12 else 2, overflow = TextOverflow.Ellipsis)
            }
            // The value is read as seconds and zero or null gives no text: 3725 becomes "1h 2m",
            // 125 becomes "2 min", and 45 becomes "45s".
            val dur = item.duration?.takeIf { it > 0 }?.let {
                if (it >= 3600) "${it / 3600}h ${(it % 3600) / 60}m" else if (it >= 60) "${it / 60} min" else "${it}s" }
            val next = ui.queue.getOrNull(page + 1)
            // listOfNotNull drops missing parts. A live item shows "Live" in place of a duration,
            // the last item has no next-up part, and the line is empty when neither part exists.
            Text(listOfNotNull(if (item.isLive) "Live" else dur, next?.let { "Swipe up: ${it.title}" }).joinToString("  ·  "),
                color = PG.accent, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only the current non-live item gets a seek bar.
        if (current && !item.isLive) SeekBar(player, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

@Composable
private fun SeekBar(player: Player, modifier: Modifier) {
    // A 0..1 fraction of the duration, used both for drawing and as the seek target after a drag.
    var progress by remember { mutableFloatStateOf(0f) }
    // While true, polling leaves progress alone so the bar follows the finger.
    var dragging by remember { mutableStateOf(false) }
    fun seek(f: Float) {
        // Does nothing while the duration is unknown or zero; for example, 0.25 of a 200000 ms
        // item seeks to 50000 ms.
        if (player.duration > 0) player.seekTo((f.coerceIn(0f, 1f) * player.duration).toLong())
    }
    // Polls every 200 ms for as long as the bar is composed; leaving composition cancels the loop.
    LaunchedEffect(player) {
        while (true) {
            if (!dragging && player.duration > 0)
                progress = (player.currentPosition.toFloat() / player.duration).coerceIn(0f, 1f)
            delay(200)
        }
    }
    // touchable strip: tap or drag maps x to 0..1 of the duration
    Box(modifier.fillMaxWidth().height(24.dp)
        .pointerInput(Unit) { detectTapGestures { down -> seek(down.x / size.width) } }
        .pointerInput(Unit) {
            // Dragging only moves progress; a single seek happens when the drag ends. A cancelled
            // drag seeks nothing, and the next poll resets the bar.
            detectHorizontalDragGestures(
                onDragStart = { dragging = true },
                onDragEnd = { seek(progress); dragging = false },
                onDragCancel = { dragging = false },
                onHorizontalDrag = { change, _ -> progress = (change.position.x / size.width).coerceIn(0f, 1f) }
            )
        }, contentAlignment = Alignment.BottomStart) {
        // rail (thin when idle, taller while scrubbing); white fill = played.
        val h = if (dragging) 6.dp else 2.dp
        // The full-width translucent rail marks the whole duration.
        Box(Modifier.fillMaxWidth().height(h).background(Color(0x40FFFFFF)))
        // fillMaxWidth(progress) fills that fraction of the rail, so 0.4 whitens 40% of its width.
        Box(Modifier.fillMaxWidth(progress).height(h).background(Color.White))
    }
}

/** Landscape title over the top edge of the video: title and, if present, a whitespace-normalized description. */
@Composable
internal fun LandscapeTitle(item: Item) {
    // The gradient runs from dark at the top edge to clear, and the large bottom padding lets it
    // fade out below the text.
    Column(Modifier
        .fillMaxWidth()
        .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
        .padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(item.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Unlike the portrait overlay, this keeps a description that matches the title.
        item.desc?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(2.dp))
            // One line only, so the landscape title covers as little of the video as it can.
            Text(it, color = Color(0xFFB9B7C6), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
