/*
 * Builds the Compose pieces of the player overlay: pill-shaped buttons, a season and episode
 * picker, and a card that counts down to the next episode. Each function draws from its parameters
 * alone. Selected, active and current states, progress values and countdown numbers all come from
 * the caller. The only state remembered here is animation values and the two scroll positions of
 * the picker's rows. Episode lists, season keys and cover URLs come from CatalogRuntime, keyed by
 * the season and episode numbers passed in. Only the skip button and the next-episode card run a
 * callback on click.
 */
package com.dallara.spplayer

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage

/**
 * Draws a rounded, semi-opaque chip with an icon and bold label. A click anywhere on it calls
 * onClick.
 */
@Composable
fun SkipOverlayButton(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 22 by 14 dp padding is part of the hit area. The
    // 999dp corner radius is larger than half the height, so the ends come out fully round.
    Row(
        modifier = Modifier
            .background(Color(0xDD101827), RoundedCornerShape(999.dp))
            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(999.dp))
            .clickable { onClick() }
            .padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the Text next to it already carries the
        // meaning.
        Icon(
            icon,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(24.dp)
        )

        // The 10dp gap is the only spacing between icon and label. The Row has no arrangement of
        // its own.
        Spacer(Modifier.width(10.dp))

        Text(
            text,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws a 90 by 80 dp tile with an icon above a small label. It has no click handler, so the
 * caller decides selection and what pressing it does. The icon's content description is the label,
 * so the tile still has an accessible name.
 */
@Composable
fun ControlPill(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    active: Boolean = false
) {
    // Selected is checked before active, so a tile that is both gets the orange fill. Active only
    // changes the look when selected is false. animateColorAsState eases between the three fills
    // instead of switching at once.
    val bg by animateColorAsState(
        if (selected) {
            Color(0xFFFF7A1A)
        } else if (active) {
            Color(0xFF263244)
        } else {
            Color(0xFF151C2A)
        },
        label = "bg"
    )

    // The border follows the same priority: white when selected, orange when only active, a faint
    // translucent white otherwise.
    val border by animateColorAsState(
        if (selected) {
            Color.White
        } else if (active) {
            Color(0xFFFF7A1A)
        } else {
            Color(0x33FFFFFF)
        },
        label = "border"
    )

    // A selected tile grows to 110%, and it eases back to 100% when it loses selection.
    val scale by animateFloatAsState(
        if (selected) 1.10f else 1f,
        label = "scale"
    )

    // graphicsLayer comes first in the chain, so the fill and border scale with the content. It
    // changes only drawing, not layout, so the tile keeps its 90 by 80 dp slot. A scaled tile can
    // spill about 4 to 4.5 dp past each edge onto its neighbours without moving them.
    Column(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .width(90.dp)
            .height(80.dp)
            .background(bg, RoundedCornerShape(18.dp))
            .border(1.dp, border, RoundedCornerShape(18.dp)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = Color.White,
            modifier = Modifier.size(28.dp)
        )

        Spacer(Modifier.height(6.dp))

        Text(
            label,
            color = Color(0xFFD1D5DB),
            fontSize = 12.sp
        )
    }
}

/**
 * Draws a 58dp-tall row chip with an icon and text for error-screen actions. It has two looks,
 * selected and not, both eased by color animation. Like ControlPill, it takes no click callback.
 */
@Composable
fun ErrorActionPill(
    icon: ImageVector,
    text: String,
    selected: Boolean
) {
    // Orange fill when selected, dark fill otherwise. The label strings differ from ControlPill's
    // so each animation has its own name.
    val bg by animateColorAsState(
        if (selected) {
            Color(0xFFFF7A1A)
        } else {
            Color(0xFF151C2A)
        },
        label = "errorActionBg"
    )

    val border by animateColorAsState(
        if (selected) {
            Color.White
        } else {
            Color(0x33FFFFFF)
        },
        label = "errorActionBorder"
    )

    // The chip gets its width from the content plus 20dp of horizontal padding, while the height
    // is fixed at 58dp.
    Row(
        modifier = Modifier
            .height(58.dp)
            .border(1.dp, border, RoundedCornerShape(18.dp))
            .background(bg, RoundedCornerShape(18.dp))
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(24.dp)
        )

        Spacer(Modifier.width(10.dp))

        Text(
            text,
            color = Color.White,
            fontSize = 17.sp
        )
    }
}

/**
 * Draws the picker panel: a heading, a static hint line, a row of season chips and a row of
 * episode cards for the current season. season and episode mark what is current. selectedRow
 * chooses which row asks for focus: 0 for seasons, 1 for episodes. getEpisodeProgress gives a 0 to
 * 1 fraction per season and episode and defaults to 0, which shows every card as unwatched.
 * epTitle supplies card titles and cover descriptions.
 */
@Composable
fun PlayerCatalogPanel(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    selectedRow: Int,
    maxSeason: Int,
    episodes: Map<Int, Int>,
    getEpisodeProgress: (Int, Int) -> Float = { _, _ -> 0f },
    epTitle: (Int, Int) -> String
) {
    // The two rows get separate scroll states, so each can be scrolled on its own by the effects
    // below.
    val seasonsListState = rememberLazyListState()
    val episodesListState = rememberLazyListState()

    // An episode counts as watched only above 90%. Exactly 0.90 is still unwatched, and that value
    // draws a progress bar instead.
    fun isWatched(
        s: Int,
        e: Int
    ): Boolean = getEpisodeProgress(s, e) > 0.90f

    // Runs again whenever season changes and smoothly scrolls the season row so the current
    // season's chip is the first visible item.
    LaunchedEffect(season) {
        seasonsListState.animateScrollToItem(
            CatalogRuntime.seasonIndex(season)
        )
    }

    // Keyed on both season and episode, so it runs again when either changes. indexOf returns -1
    // when the episode is not in the season's list, and coerceAtLeast turns that into 0, so the
    // row scrolls to its first card. This local list shadows the episodes parameter.
    LaunchedEffect(season, episode) {
        val episodes = CatalogRuntime.episodeNumbers(season)

        episodesListState.animateScrollToItem(
            episodes.indexOf(episode).coerceAtLeast(0)
        )
    }

    // The vertical gradient starts fully transparent, so the top of the panel blends into the
    // video behind it, and it ends in a solid dark color at the bottom.
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0x00101827),
                        Color(0xF2101827),
                        Color(0xFF080C14)
                    )
                )
            )
            .padding(
                start = 52.dp,
                end = 52.dp,
                top = 26.dp,
                bottom = 34.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Выбор серии",
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(6.dp))

        Text(
            text = "←/→ выбрать · ↓ к сериям · ↑ назад к панели · OK открыть",
            color = Color(0xFF9CA3AF),
            fontSize = 15.sp
        )

        Spacer(Modifier.height(20.dp))

        // Season chips are spaced 10dp apart by the arrangement. Each chip also carries its own
        // 10dp end padding, so the visible gaps add up.
        LazyRow(
            state = seasonsListState,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Season keys are read from CatalogRuntime each time the row's content is built. They
            // are not taken from the maxSeason parameter.
            val seasonKeys = CatalogRuntime.seasonKeys()

            // Only one chip gets a non-null requester: the one for the current season, and only
            // while selectedRow is 0. Every other chip passes null. The click lambda is empty, so
            // a click does nothing here.
            items(seasonKeys) { seasonKey ->
                TvFocusable(
                    {},
                    shape = RoundedCornerShape(15.dp),
                    requester = if (season == seasonKey && selectedRow == 0) selectedRow else null,
                    modifier = Modifier.padding(end=10.dp)
                ) { selected, _ ->
                    Box(
                        modifier = Modifier
                            .then(if ( selected ) Modifier.border(width = 4.dp, color = Color(0xFFFFB347), shape = RoundedCornerShape(15.dp)) else if(season == seasonKey) Modifier.border(width = 4.dp, color = Color.White, shape = RoundedCornerShape(15.dp)) else Modifier)
                            .background(
                                if (season == seasonKey) {
                                    // The current season gets a solid amber fill. The outer 4dp
                                    // border applied before it is amber for the selected chip and
                                    // white for the current season, so a chip that is both shows
                                    // the amber one.
                                    Color(0xFFFFB347)
                                } else {
                                    Color(0xFF141822)
                                },
                                RoundedCornerShape(15.dp)
                            )

                            .border(
                                1.dp,
                                if (selected) {
                                    // A 1dp inner border on top of the 4dp one. It is white for
                                    // the selected or current chip and a faint translucent white
                                    // for the rest.
                                    Color.White
                                } else if (season == seasonKey) {
                                    Color.White
                                } else {
                                    Color(0x34FFFFFF)
                                },
                                RoundedCornerShape(15.dp)
                            )
                            .padding(horizontal = 24.dp, vertical = 15.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The current season's text is near-black for contrast on the amber fill.
                        // The other chips use light text on the dark fill.
                        Text(
                            text = CatalogRuntime.seasonShort(seasonKey),
                            color = if (
                                season == seasonKey
                            ) {
                                Color(0xFF080B12)
                            } else {
                                Color(0xFFD8E2EC)
                            },
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

            }
        }

        Spacer(Modifier.height(18.dp))

        // Cards are spaced 16dp apart, plus each card's own 8dp end padding.
        LazyRow(
            state = episodesListState,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The same CatalogRuntime list the scroll effect indexes, so the scroll target index
            // matches a position in this row.
            val episodes = CatalogRuntime.episodeNumbers(season)

            items(episodes) { episodeNumber ->
                val selectedCard = episodeNumber == episode &&
                        season == season

                // Card width in dp, kept as a float and turned into dp below. With 7dp padding on
                // each side, the cover's 16:9 box is about 224 x 126 dp inside the 196dp-tall
                // card, which leaves room for the label and three lines of title below it.
                val w = 238f

                // The progress fraction drives both the bar drawn under the cover and, through
                // isWatched, the check marks and label suffix.
                val progress =
                    getEpisodeProgress(season, episodeNumber)

                val watched = isWatched(season, episodeNumber)

                // As with the season chips, only the current episode's card requests focus, and
                // only while selectedRow is 1. Both the click and the onMove handlers are empty.
                TvFocusable(
                    {},
                    requester = if (selectedCard && selectedRow == 1) selectedRow else null,
                    modifier = Modifier
                        .padding(end = 8.dp),
                    onMove = { _, _ -> }
                ) { selected, _ ->
                    Column(
                        modifier = Modifier
                            .then(if (selected) Modifier
                                .border(4.dp,color= Color(0xFFFFB347), RoundedCornerShape(10.dp)) else Modifier
                            )
                            .then(
                                if (selectedCard && !selected) {
                                    // The white 4dp border marks the current episode only when its
                                    // card is not selected. A selected card shows the amber border
                                    // from the line above instead, so the two never stack.
                                    Modifier.border(
                                        4.dp,
                                        Color.White,
                                        RoundedCornerShape(10.dp),
                                    )
                                } else Modifier
                            )
                                .background(
                                if (
                                    episodeNumber ==
                                    episode
                                ) {
                                    // The current episode also gets a faint amber tint across the
                                    // whole card, whether or not it is selected.
                                    Color(0x18FFB347)
                                } else {
                                    Color.Transparent
                                },
                                RoundedCornerShape(
                                    10.dp
                                )
                            )

                            .width(w.dp)
                            .height(196.dp)
                            .padding(7.dp)
                    ) {
                        // The cover area is 16:9 and clipped to rounded corners. The image, the
                        // round badge, the progress bar and the watched mark all stay inside those
                        // corners.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(16f / 9f)
                                .clip(
                                    RoundedCornerShape(
                                        10.dp
                                    )
                                )
                                .background(
                                    Color.Black
                                )
                        ) {

                            // The cover is loaded through the shared ImageLoader from
                            // CatalogRuntime's URL. Crop fills the 16:9 box and cuts off any
                            // overflow instead of letterboxing.
                            AsyncImage(
                                model = CatalogRuntime.episodeCoverUrl(
                                    season,
                                    episodeNumber
                                ),
                                contentDescription =
                                    epTitle(
                                        season,
                                        episodeNumber
                                    ),
                                imageLoader = imageLoader,
                                modifier =
                                    Modifier.fillMaxSize(),
                                contentScale =
                                    ContentScale.Crop
                            )

                            // A 32dp translucent black circle, centred at the bottom of the cover
                            // and inset 7dp, that holds one status icon.
                            Box(
                                Modifier
                                    .align(
                                        Alignment.BottomCenter
                                    )
                                    .padding(
                                        7.dp
                                    )
                                    .size(
                                        32.dp
                                    )
                                    .background(
                                        Color.Black.copy(
                                            alpha =
                                                0.58f
                                        ),
                                        CircleShape
                                    ),
                                contentAlignment =
                                    Alignment.Center
                            ) {
                                // The branches are checked in order, so the current episode always
                                // shows a white play icon, even if it is watched. Otherwise a
                                // watched episode shows a teal check, and any other episode shows
                                // a dimmed play icon.
                                when {
                                    episodeNumber == episode -> {
                                        Icon(
                                            Icons.Default.PlayArrow,
                                            contentDescription = null,
                                            tint = Color.White,
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }

                                    watched -> {
                                        Icon(
                                            Icons.Default.Check,
                                            contentDescription = null,
                                            tint = Color(0xFF1CFFCC),
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }

                                    else -> {
                                        Icon(
                                            Icons.Default.PlayArrow,
                                            contentDescription = null,
                                            tint = Color(0x88FFFFFF),
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                }
                            }

                            // Прогресс-бар внизу обложки
                            if (progress > 0.08f && progress <= 0.9f) {
                                // The bar appears only for progress above 0.08 and up to 0.90, so
                                // barely started and watched episodes show no bar. The track fills
                                // the cover width minus 5dp each side. For example, on a 224dp
                                // cover at progress 0.5, the track is 214dp and the fill is 107dp.
                                Box(
                                    Modifier
                                        .align(Alignment.BottomStart)
                                        .fillMaxWidth()
                                        .padding(5.dp)
                                        .height(5.dp)
                                        .background(
                                            Color.White.copy(alpha = 0.32f),
                                            RoundedCornerShape(999.dp)
                                        )
                                ) {
                                    // fillMaxWidth(progress) sizes the fill as that fraction of
                                    // the track's width. The fill turns pink-red when the card is
                                    // selected and is amber otherwise.
                                    Box(
                                        Modifier
                                            .fillMaxWidth(progress)
                                            .height(5.dp)
                                            .background(
                                                if (selected) {
                                                    Color(0xFFFF2E5A)
                                                } else {
                                                    Color(0xFFFFB347)
                                                },
                                                RoundedCornerShape(999.dp)
                                            )
                                    )
                                }
                            }

                            // Watched episodes also get a small teal disc with a dark check in the
                            // top-right corner. This is separate from the bottom badge.
                            if (watched) {
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(7.dp)
                                        .width(24.dp)
                                        .height(24.dp)
                                        .background(Color(0xDD1CFFCC), RoundedCornerShape(999.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.Check,
                                        contentDescription = null,
                                        tint = Color(0xFF080B12),
                                        modifier = Modifier.size(15.dp)
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(5.dp))

                        // Watched episodes get a suffix after the label. Its color puts the
                        // current episode (amber) before watched (teal), so a current, watched
                        // episode gets an amber label.
                        Text(
                            text = if (watched) {
                                "${episodeLabel(season, episodeNumber)} · просмотрено"
                            } else {
                                episodeLabel(season, episodeNumber)
                            },
                            color = if (
                                episodeNumber == episode
                            ) {
                                Color(
                                    0xFFFFB347
                                )
                            } else if (watched) {
                                Color(0xFF1CFFCC)
                            } else {
                                Color(
                                    0xFF94A3AF
                                )
                            },
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )

                        // The title is dimmed for watched episodes. maxLines 3 with an ellipsis
                        // keeps long titles inside the fixed 196dp card height.
                        Text(
                            text = epTitle(
                                season,
                                episodeNumber
                            ),
                            color = if (watched) {
                                Color(0xFFB8C2D2)
                            } else {
                                Color.White
                            },
                            fontSize = 11.sp,
                            lineHeight = 13.sp,
                            maxLines = 3,
                            overflow =
                                TextOverflow.Ellipsis
                        )
                    }
                }


            }
        }
    }
}


/**
 * Draws a clickable card that announces the next episode. It shows the episode's cover behind a
 * darkening gradient, the title and label, and a ring with the countdown number. A click anywhere
 * on the card calls onNext. The caller owns countdown and totalSeconds; this function only turns
 * them into a fill fraction.
 */
@Composable
fun NextEpisodeCompactCard(
    imageLoader: ImageLoader,
    nextSeason: Int,
    nextEpisode: Int,
    nextTitle: String,
    countdown: Int,
    totalSeconds: Int,
    modifier: Modifier = Modifier,
    onNext: () -> Unit
) {
    // The ring shows the remaining share of the countdown. For example, 7 of 10 seconds gives 0.7.
    // coerceIn clamps the fraction, so a countdown above totalSeconds draws a full ring and a
    // negative one draws an empty ring.
    val remainingProgress =
        (countdown.toFloat() / totalSeconds.toFloat()).coerceIn(0f, 1f)

    // Each new fraction eases in over 900 ms instead of jumping, so the ring shrinks smoothly
    // between countdown updates.
    val animatedProgress by animateFloatAsState(
        targetValue = remainingProgress,
        animationSpec = tween(durationMillis = 900),
        label = "nextEpisodeCircleProgress"
    )

    // clip comes before background and the child content, so the cover image and overlays are
    // trimmed to the 32dp rounded corners. The clickable area follows the same shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(32.dp))
            .background(Color(0xFF111827))
            .border(
                width = 1.dp,
                color = Color(0x44FFFFFF),
                shape = RoundedCornerShape(32.dp)
            )
            .clickable { onNext() },
        contentAlignment = Alignment.TopStart
    ) {
        // Uses the same CatalogRuntime cover URL as the picker's cards, so the card and the picker
        // show the same image for an episode.
        val coverUrl = CatalogRuntime.episodeCoverUrl(
            nextSeason,
            nextEpisode
        )

        AsyncImage(
            model = coverUrl,
            contentDescription = nextTitle,
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Horizontal scrim: nearly opaque on the left, where the text sits, thinning to mostly
        // transparent on the right, so the cover shows through beside the ring.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.horizontalGradient(
                        colorStops = arrayOf(
                            0.00f to Color(0xFA111827),
                            0.48f to Color(0xEB111827),
                            0.70f to Color(0x99111827),
                            1.00f to Color(0x22111827)
                        )
                    )
                )
        )

        // A second scrim darkens only the bottom 35% of the card, behind the ring in the
        // bottom-right corner.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.00f to Color.Transparent,
                            0.65f to Color.Transparent,
                            1.00f to Color(0x66000000)
                        )
                    )
                )
        )

        // The 112dp end padding keeps the text clear of the ring. The ring takes 84dp plus 14dp of
        // padding, 98dp in all, which leaves about 14dp of gap.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(
                    start = 25.dp,
                    top = 19.dp,
                    end = 112.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Следующая серия",
                color = Color(0xFF9CA3AF),
                fontSize = 13.sp
            )

            Spacer(Modifier.height(9.dp))

            Text(
                text = nextTitle,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 25.sp
            )

            Spacer(Modifier.height(7.dp))

            Text(
                text = episodeLabel(
                    nextSeason,
                    nextEpisode
                ),
                color = Color(0xFFFF7A1A),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(14.dp)
                .size(84.dp),
            contentAlignment = Alignment.Center
        ) {
            // The ring is drawn as two arcs on one canvas: a faint full circle as the track, then
            // the orange remaining fraction on top.
            Canvas(
                modifier = Modifier.fillMaxSize()
            ) {
                // circleSize shrinks the arc's bounds by one stroke width, and the half-stroke
                // offset centres it. This keeps the whole 8dp stroke inside the 84dp canvas: the
                // bounds are 76dp square, inset 4dp.
                val strokeWidth = 8.dp.toPx()
                val circleSize =
                    size.minDimension - strokeWidth

                // A sweep of 360 degrees from -90 draws the complete track circle, starting at the
                // top.
                drawArc(
                    color = Color(0x88FFFFFF),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(
                        strokeWidth / 2f,
                        strokeWidth / 2f
                    ),
                    size = Size(
                        circleSize,
                        circleSize
                    ),
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round
                    )
                )

                // Both arcs start at -90 degrees, which is twelve o'clock, and a positive sweep
                // runs clockwise. For example, 0.7 sweeps 252 degrees, and 0 draws no visible arc.
                drawArc(
                    color = Color(0xFFFF7A1A),
                    startAngle = -90f,
                    sweepAngle = animatedProgress * 360f,
                    useCenter = false,
                    topLeft = Offset(
                        strokeWidth / 2f,
                        strokeWidth / 2f
                    ),
                    size = Size(
                        circleSize,
                        circleSize
                    ),
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round
                    )
                )
            }

            // The white disc has a 32dp radius. The ring's stroke spans radius 34 to 42 dp, so a
            // 2dp dark gap separates them.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(
                        Color.White,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Negative countdown values show as 0. The number itself is not animated, unlike
                // the ring.
                Text(
                    text = countdown.coerceAtLeast(0).toString(),
                    color = Color(0xFF111827),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
