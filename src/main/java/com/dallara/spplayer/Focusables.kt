package com.dallara.spplayer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage

/**
 * A D-pad focusable cover of the menu: the image with a watched-progress bar, its title and
 * subtitle. focused marks the current item (orange border); the item holding focus grows by boost
 * and reports it through onFocused.
 */
@Composable
fun FocusableCover(
    title: String,
    subtitle: String,
    url: String,
    w: Int,
    h: Int,
    focused: Boolean,
    boost: Float,
    imageLoader: ImageLoader,
    focusRequester: FocusRequester? = null,
    watchProgress: Float = 0f,
    onClick: () -> Unit,
    onFocused: () -> Unit,
) {
    // Tracks real input focus, apart from the focused parameter, which only marks the current
    // item.
    var hasFocus by remember { mutableStateOf(false) }
    // E.g. boost 0.1 grows the focused cover to 1.1 times its size.
    val scale by animateFloatAsState(if (hasFocus) 1f + boost else 1f, label = "coverScale")
    Column(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                hasFocus = it.isFocused
                // Called only on gaining focus, never on losing it.
                if (it.isFocused) onFocused()
            }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(w.dp, h.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF151C2A))
                .border(
                    if (hasFocus) 3.dp else 1.dp,
                    when {
                        // Input focus outranks the current-item mark.
                        hasFocus -> Color.White
                        focused -> Color(0xFFFF7A1A)
                        else -> Color(0x33FFFFFF)
                    },
                    RoundedCornerShape(14.dp)
                )
        ) {
            AsyncImage(
                model = url,
                contentDescription = title,
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // No bar at 0. A value above 1 is clamped to full width.
            if (watchProgress > 0f) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(watchProgress.coerceIn(0f, 1f))
                        .height(5.dp)
                        .background(Color(0xFFFF7A1A))
                )
            }
        }
        Text(
            title,
            color = Color.White,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(w.dp).padding(top = 8.dp)
        )
        // A blank subtitle takes no row, so the cover is shorter.
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = Color(0xFF9CA3AF), fontSize = 13.sp, maxLines = 1, modifier = Modifier.width(w.dp))
        }
    }
}

/**
 * A D-pad item of the player's catalog. requester is set on the item the catalog cursor is on, and
 * content draws it as selected; focused is whether it holds input focus. Arrows reach onMove as
 * (dx, dy).
 */
@Composable
fun TvFocusable(
    onClick: () -> Unit,
    shape: Shape = RoundedCornerShape(10.dp),
    requester: Int? = null,
    modifier: Modifier = Modifier,
    onMove: (Int, Int) -> Unit = { _, _ -> },
    content: @Composable (selected: Boolean, focused: Boolean) -> Unit,
) {
    var hasFocus by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(shape)
            .onFocusChanged { hasFocus = it.isFocused }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> onMove(-1, 0)
                    Key.DirectionRight -> onMove(1, 0)
                    Key.DirectionUp -> onMove(0, -1)
                    Key.DirectionDown -> onMove(0, 1)
                    else -> return@onKeyEvent false
                }
                // Arrows are consumed, so the default focus search never moves focus; onMove alone
                // decides where it goes.
                true
            }
            .clickable(onClick = onClick)
    ) {
        // Only whether requester is set matters here, not its value.
        content(requester != null, hasFocus)
    }
}
