/*
 * Provides the app's shared visual pieces: a dark Material 3 theme wrapper, a logo row and a
 * focus-aware pill button. The theme puts a fixed set of colors into a dark color scheme for the
 * Material components inside its content. Logo and Pill set their colors directly instead of
 * reading the theme, so they look the same inside or outside it. Pill keeps its own focus flag,
 * which drives both its animated scale and its colors.
 */
package app.videolive.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.videolive.R
import kotlinx.coroutines.delay

/** Tema escuro montado sobre as cores de [PG]. */
@Composable
fun PostGetTheme(content: @Composable () -> Unit) {
    // Roles not passed here keep darkColorScheme's defaults; secondaryContainer reuses the accent
    // at 18% alpha, giving a translucent tint.
    val scheme = darkColorScheme(
        primary = PG.accent,
        onPrimary = PG.bg,
        secondaryContainer = PG.accent.copy(alpha = 0.18f),
        onSecondaryContainer = PG.accent,
        background = PG.bg,
        onBackground = PG.ink,
        surface = PG.sheet,
        onSurface = PG.ink,
        surfaceVariant = PG.card,
        onSurfaceVariant = PG.muted,
        outline = Color(0x33FFFFFF),
        surfaceContainerHigh = PG.sheet
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Logo: marca (imagem) + nome com sufixo destacado. */
@Composable
fun Logo(size: Dp = 26.dp, fontSize: Int = 19) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The null content description makes the mark decorative for accessibility; size sets
        // width and height, so it is square.
        Image(painterResource(R.drawable.logo_mark), null, modifier = Modifier.size(size))
        Text(
            text = buildAnnotatedString {
                append("MyBrand")
                // The suffix gets its own span so only it is drawn dimmer; this span color
                // overrides the Text's color.
                withStyle(SpanStyle(color = Color(0xFF9B93B8))) { append(".example") }
            },
            color = PG.ink, fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp
        )
    }
}

/**
 * Pílula/botão. Estados: selecionada com acento e borda, padrão neutra,
 * foco com fill branco + scale, primária com fill na cor do texto (ink).
 */
@Composable
fun Pill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    icon: ImageVector? = null,
    large: Boolean = false,
    primary: Boolean = false,
    autoFocus: Boolean = false
) {
    // remember keeps the flag across recompositions; only onFocusChanged below ever changes it.
    var focused by remember { mutableStateOf(false) }
    // Animates between 1 and 1.06 whenever focus flips, so a focused pill grows by 6%.
    val scale by animateFloatAsState(if (focused) 1.06f else 1f, label = "pill")

    val bg: Color
    val fg: Color
    // Branch order sets priority: focus wins over primary, which wins over selected; e.g. primary
    // and selected but unfocused gives the ink fill, not the accent.
    when {
        focused -> { bg = Color.White; fg = PG.bg }
        primary -> { bg = PG.ink; fg = PG.bg }
        selected -> { bg = PG.accent.copy(alpha = 0.20f); fg = PG.accent }
        else -> { bg = Color(0x14FFFFFF); fg = PG.ink }
    }
    // With indication = null there is no ripple, so focus feedback comes only from the fill and
    // scale.
    val source = remember { MutableInteractionSource() }
    // autoFocus asks for focus once, after the short delay ActionSheet also gives its first pill.
    val focus = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(Unit) { delay(80); runCatching { focus.requestFocus() } }

    // Modifier order matters: scaling comes first so border and fill grow together, and clip comes
    // before background so the fill is rounded. onFocusChanged sits before clickable so it sees
    // the focus that clickable provides.
    Row(
        modifier = modifier
            .then(if (autoFocus) Modifier.focusRequester(focus) else Modifier)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(1.dp, if (selected && !focused) PG.accent.copy(alpha = 0.6f) else Color.Transparent,
                RoundedCornerShape(50))
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = if (large) 20.dp else 14.dp, vertical = if (large) 11.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The tint follows fg, so the icon changes color with the text; large pills use a 20dp
        // icon instead of 17dp.
        if (icon != null) Icon(icon, null, modifier = Modifier.size(if (large) 20.dp else 17.dp), tint = fg)
        // maxLines = 1 keeps the pill to a single line even for long labels.
        Text(text, color = fg, fontSize = if (large) 15.sp else 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
