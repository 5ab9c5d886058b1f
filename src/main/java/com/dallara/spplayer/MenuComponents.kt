/*
 * Builds the Compose pieces of a player menu: a scrollable description panel and cards for icons,
 * actions, seasons and episodes. Each card keeps its own focused flag, set from onFocusChanged. It
 * picks its border, background, scale or glow from focus first and the caller's selected flag
 * second, and animates every change. Season and episode cards load covers through the passed
 * ImageLoader from URLs that CatalogRuntime builds, and episode cards also show watched and
 * progress state. The cards hold no selection of their own: callers pass selected and react
 * through onClick and, where offered, onFocused.
 */
package com.dallara.spplayer

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage

/**
 * Shows a title, an episode label, a description and a hint line in one column. The caller owns
 * the scroll position.
 */
@Composable
fun EpisodeDescriptionPanel(
    title: String,
    season: Int,
    episode: Int,
    description: String,
    scrollState: ScrollState
) {
    // Height is capped at 480dp, and anything taller scrolls with the passed ScrollState, so code
    // outside the panel can read or move the position. Padding comes after verticalScroll, so it
    // lies inside the scrolled content and moves with the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 480.dp)
            .verticalScroll(scrollState)
            .background(Color.Transparent)
            .padding(26.dp)
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(6.dp))

        // episodeLabel is also used by EpisodeGridCard, so both places format season and episode
        // the same way.
        Text(
            text = episodeLabel(season, episode),
            color = Color(0xFFFF8A2A),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(18.dp))

        // A blank description, including one made only of whitespace, is replaced by the fixed
        // fallback sentence, so the panel never shows an empty body.
        Text(
            text = description.ifBlank {
                "Описание для этой серии пока не добавлено."
            },
            color = Color(0xFFD1D5DB),
            fontSize = 18.sp,
            lineHeight = 25.sp
        )

        Spacer(modifier = Modifier.height(18.dp))

        Text(
            text = "↑/↓ — прокрутка · OK/Back — закрыть",
            color = Color(0xFF9CA3AF),
            fontSize = 14.sp
        )
    }
}

/**
 * Square-ish button with only an icon and no text or content description. Focus takes priority
 * over selected in both border and fill.
 */
@Composable
fun MenuIconCard(
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Local to this card and written only by onFocusChanged below. It drives all three animations.
    var focused by remember { mutableStateOf(false) }

    // The when checks focus before selection, so a card that is both focused and selected gets the
    // focused border, not the selected one.
    val borderColor by animateColorAsState(
        targetValue = when {
            focused -> Color.White
            selected -> Color(0xFFFF7A1A)
            else -> Color(0x33FFFFFF)
        },
        label = "iconBorder"
    )

    val bgColor by animateColorAsState(
        targetValue = when {
            focused -> Color(0xFFFF7A1A)
            selected -> Color(0xFF263244)
            else -> Color(0xFF151C2A)
        },
        label = "iconBg"
    )

    // Scaling to 1.05 turns 86×64dp into about 90.3×67.2dp on screen. graphicsLayer scales only
    // the drawing, so layout size and neighbours stay put.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.05f else 1f,
        label = "iconScale"
    )

    // onFocusChanged is placed before focusable so it reports that focusable's state. If it came
    // after, focused would never change. The caller's modifier goes first, so its size and
    // position wrap the scaled card.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .size(width = 86.dp, height = 64.dp)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(22.dp)
            )
            .background(
                color = bgColor,
                shape = RoundedCornerShape(22.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )
    }
}

/**
 * Icon-and-title button. Unlike MenuIconCard it does not scale on focus, and it sets no width,
 * which the caller supplies through modifier.
 */
@Composable
fun MenuActionCard(
    icon: ImageVector,
    title: String,
    selected: Boolean,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }

    val borderColor by animateColorAsState(
        targetValue = when {
            focused -> Color.White
            selected -> Color(0xFFFF7A1A)
            else -> Color(0x33FFFFFF)
        },
        label = "actionBorder"
    )

    val bgColor by animateColorAsState(
        targetValue = when {
            focused -> Color(0xFFFF7A1A)
            selected -> Color(0xFF263244)
            else -> Color(0xFF151C2A)
        },
        label = "actionBg"
    )

    // compact changes four sizes together: height 48 or 64dp, horizontal padding 14 or 20dp, icon
    // 22 or 28dp, and text 14 or 17sp. Padding sits after clickable, so the padded area is part of
    // the click and focus target.
    Row(
        modifier = modifier
            .height(if (compact) 48.dp else 64.dp)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(18.dp)
            )
            .background(
                color = bgColor,
                shape = RoundedCornerShape(18.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(
                horizontal = if (compact) 14.dp else 20.dp,
                vertical = 0.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 22.dp else 28.dp),
            tint = Color.White
        )

        Spacer(modifier = Modifier.width(10.dp))

        // One line with an ellipsis keeps long titles from raising the fixed row height.
        Text(
            text = title,
            color = Color.White,
            fontSize = if (compact) 14.sp else 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Season cover with its title underneath. The caller sets width and image height, so the same card
 * serves both compact and full layouts.
 */
@Composable
fun SeasonPosterCard(
    imageLoader: ImageLoader,
    season: Int,
    selected: Boolean,
    width: Dp,
    imageHeight: Dp,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }

    val borderColor by animateColorAsState(
        targetValue = when {
            focused -> Color.White
            selected -> Color(0xFFFF7A1A)
            else -> Color(0x33FFFFFF)
        },
        label = "seasonBorder"
    )

    // Like the other focus scales, this only changes how the card is drawn, not its measured size.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.05f else 1f,
        label = "seasonScale"
    )

    // The glow fades in over 250ms to 0.22 alpha on focus and back to 0 when focus leaves.
    val glowAlpha by animateFloatAsState(
        targetValue = if (focused) 0.22f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "seasonGlow"
    )

    // onFocused runs only when focus is gained, not when it is lost. This lets the caller track
    // the card under focus without a selection change.
    Column(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .width(width)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // clip comes after border, so the image and overlays are cut to the same 20dp corners that
        // the border outlines.
        Box(
            modifier = Modifier
                .width(width)
                .height(imageHeight)
                .border(
                    width = 2.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(20.dp)
                )
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF151C2A))
        ) {
            // Fit keeps the whole cover visible. Any letterbox area shows the box's dark
            // background.
            AsyncImage(
                model = CatalogRuntime.seasonCoverUrl(season),
                contentDescription = seasonTitle(season),
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            // This tint comes after the image in the Box, so it is drawn over the cover and tints
            // it while the card is focused.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0xFFFF7A1A).copy(alpha = glowAlpha))
            )
        }

        Spacer(modifier = Modifier.height(7.dp))

        // The title colour follows only selected, not focus.
        Text(
            text = seasonTitle(season),
            color = if (selected) Color(0xFFFF8A2A) else Color.White,
            fontSize = if (compact) 13.sp else 18.sp,
            maxLines = 1
        )
    }
}

/**
 * Wide episode tile, 205dp tall, with the title on top and the label at the bottom, both laid over
 * a cropped cover. The width comes from the caller's modifier.
 */
@Composable
fun EpisodeGridCard(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    title: String,
    selected: Boolean,
    watched: Boolean = false,
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }

    val borderColor by animateColorAsState(
        targetValue = when {
            focused -> Color.White
            selected -> Color(0xFFFF7A1A)
            else -> Color(0x33FFFFFF)
        },
        label = "episodeGridBorder"
    )

    val scale by animateFloatAsState(
        targetValue = if (focused) 1.04f else 1f,
        label = "episodeGridScale"
    )

    val glowAlpha by animateFloatAsState(
        targetValue = if (focused) 0.20f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "episodeGridGlow"
    )

    // Children of this Box are drawn in order: glow, image, watched dimming, top gradient, title,
    // bottom gradient, progress bar, label. Each one covers the ones before it.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .height(205.dp)
            .border(
                width = 2.dp,
                color = borderColor,
                shape = RoundedCornerShape(22.dp)
            )
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF151C2A))
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // This glow sits under the image. With Crop filling the box, it shows only where the image
        // has not drawn.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color(0xFFFF7A1A).copy(alpha = glowAlpha))
        )

        // Crop fills the whole 205dp tile so the gradients and text always sit over the cover.
        AsyncImage(
            model = CatalogRuntime.episodeCoverUrl(season, episode),
            contentDescription = title,
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // A watched episode gets a translucent black wash and a check icon, and its progress bar
        // is hidden further down.
        if (watched) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0x66000000))
            )

            // zIndex(10f) lifts the icon above the siblings declared after it, such as the
            // gradients and title, inside this Box.
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(22.dp)
                    .zIndex(10f),
                tint = Color(0xFFFF7A1A)
            )
        }

        // The 92dp dark-to-clear gradient gives the two-line white title a readable backdrop over
        // any cover.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(92.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xEE05070B),
                            Color(0x9905070B),
                            Color.Transparent
                        )
                    )
                )
        )

        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(14.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )

        // The 54dp gradient darkens the bottom for the episode label and the progress bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xCC05070B),
                            Color(0xF205070B)
                        )
                    )
                )
        )

        // Declared outside the if, so its state stays in composition while the bar is hidden. When
        // the bar reappears it animates from the last value instead of starting over.
        val animatedProgress by animateFloatAsState(
            targetValue = progress,
            animationSpec = tween(durationMillis = 500),
            label = "episodeGridProgress"
        )

        // Watched beats progress. For example, progress 0.9 with watched true shows the check icon
        // and no bar, and progress 0 shows no bar at all.
        if (progress > 0f && !watched) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .align(Alignment.BottomStart)
                    .background(Color(0x44FFFFFF))
            ) {
                // The width is a fraction of the track. Progress 0.25 fills a quarter of the card
                // width and animates to new values over 500ms.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animatedProgress)
                        .fillMaxHeight()
                        .background(Color(0xFFFF7A1A))
                )
            }
        }

        Text(
            text = episodeLabel(season, episode),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            color = Color(0xFFD1D5DB),
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

/**
 * Tall episode poster with its title below. It has a fixed 260×326dp size and fades in once when
 * it enters composition.
 */
@Composable
fun EpisodePosterCard(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    title: String,
    selected: Boolean,
    watched: Boolean = false,
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }

    val borderColor by animateColorAsState(
        targetValue = when {
            focused -> Color.White
            selected -> Color(0xFFFF7A1A)
            else -> Color(0x33FFFFFF)
        },
        label = "episodeBorder"
    )

    val scale by animateFloatAsState(
        targetValue = if (focused) 1.05f else 1f,
        label = "episodeScale"
    )

    val glowAlpha by animateFloatAsState(
        targetValue = if (focused) 0.22f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "episodeGlow"
    )

    // Starts false, so the first frame is drawn at alpha 0 and the LaunchedEffect below can
    // animate it up.
    var visible by remember { mutableStateOf(false) }

    // Once visible flips to true, this goes from 0 to 1 over 180ms. It is applied in graphicsLayer
    // together with the focus scale.
    val appearanceAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "episodeAppearance"
    )

    // Fade the card in on first composition
    LaunchedEffect(Unit) {
        visible = true
    }

    // The 326dp height adds up as a 274dp image, a 10dp spacer and a 42dp title slot.
    Column(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                alpha = appearanceAlpha
            }
            .width(260.dp)
            .height(326.dp)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        // As in SeasonPosterCard, clipping after the border keeps the cover inside the 24dp
        // rounded corners.
        Box(
            modifier = Modifier
                .width(260.dp)
                .height(274.dp)
                .border(
                    width = 2.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(24.dp)
                )
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF151C2A))
        ) {
            // The glow comes before the image, so with Fit it tints only the strips the cover
            // leaves uncovered.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0xFFFF7A1A).copy(alpha = glowAlpha))
            )

            // Fit shows the whole cover inside 260×274dp. This differs from EpisodeGridCard, which
            // crops.
            AsyncImage(
                model = CatalogRuntime.episodeCoverUrl(season, episode),
                contentDescription = title,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            if (watched) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .size(28.dp)
                        .zIndex(10f),
                    tint = Color(0xFFFF7A1A)
                )
            }

            val animatedProgress by animateFloatAsState(
                targetValue = progress,
                animationSpec = tween(durationMillis = 500),
                label = "episodePosterProgress"
            )

            // Same rule as the grid card: there is no bar at zero progress or for a watched
            // episode, and the check icon shows instead.
            if (progress > 0f && !watched) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .align(Alignment.BottomStart)
                        .background(Color(0x44FFFFFF))
                ) {
                    // Fills animatedProgress of the 260dp track, so 0.5 gives a 130dp fill.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(animatedProgress)
                            .fillMaxHeight()
                            .background(Color(0xFFFF7A1A))
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The fixed 42dp slot keeps the card height the same whether the title takes one line or
        // two.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Two lines at a 21sp line height fill the 42dp slot at default font scale. Longer
            // titles end in an ellipsis.
            Text(
                text = title,
                color = if (selected) Color(0xFFFF8A2A) else Color.White,
                fontSize = 18.sp,
                lineHeight = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
