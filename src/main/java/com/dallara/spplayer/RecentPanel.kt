/*
 * Draws a side panel of recently watched episodes that is driven by directional keys, plus the
 * cards and rows used by it and by other panels. RecentPanel keeps one selected index that it
 * shares with its rows. Index 0 means the back row at the top, and any k from 1 up means
 * recentEpisodes[k - 1]. Key presses move that index, the list scrolls to follow it, and
 * confirming calls onClose or onSelect with the chosen season and episode. RecentEpisodeCard,
 * RecentPanelCard and SettingsPanelRow only draw the state their callers pass in, animating colors
 * when selection changes.
 */
package com.dallara.spplayer

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * The caller owns closing and navigation; this composable only reports choices through onSelect
 * and onClose. epTitle is passed on to each episode row.
 */
@Composable
fun RecentPanel(
    imageLoader: ImageLoader,
    recentEpisodes: List<RecentEpisode>,
    epTitle: (Int, Int) -> String,
    onSelect: (Int, Int) -> Unit,
    onClose: () -> Unit,
) {
    // Range is 0..recentEpisodes.size, where 0 is the back row. With three episodes the valid
    // values are 0 to 3, and value 2 selects recentEpisodes[1]. It starts on the back row each
    // time the panel enters composition.
    val selected = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Runs once per entry into composition. Waiting 120 ms before requesting focus gives the
    // column time to be attached, and onKeyEvent receives keys only while this column holds focus.
    LaunchedEffect(Unit) {
        delay(120)
        focusRequester.requestFocus()
    }

    // Restarts on every change of selected, cancelling any scroll still running. The value is
    // clamped to the same 0..size range the key handler keeps and used directly as a LazyColumn
    // item index, where 0 is the back row and 1 is the heading.
    LaunchedEffect(selected.intValue) {
        listState.animateScrollToItem(selected.intValue.coerceIn(0, recentEpisodes.size), -20)
    }

    // focusRequester is placed before focusable so the request lands on this focusable node.
    // Key-up events are returned unconsumed, so each press acts once.
    Column(
        modifier = Modifier
            .focusRequester(focusRequester)
            .fillMaxHeight()
            .width(460.dp)
            .background(Color(0xF2111827))
            .border(1.dp, Color(0x33FFFFFF))
            .focusable()
            .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) {
                return@onKeyEvent false
            }

            // Returning true consumes the key; unlisted keys return false so outer handlers can
            // still see them.
            when (event.key) {
                Key.DirectionUp -> {
                    // Up stops at the back row: from 0 it stays 0.
                    selected.intValue = (selected.intValue - 1).coerceAtLeast(0)
                    true
                }

                Key.DirectionDown -> {
                    // Down stops at the last episode. With an empty list the bound is 0, so
                    // selection never leaves the back row.
                    selected.intValue = (selected.intValue + 1).coerceAtMost(recentEpisodes.size)
                    true
                }

                // Left and Back both close the panel, the same as confirming on the back row.
                Key.DirectionLeft,
                Key.Back -> {
                    onClose()
                    true
                }

                Key.DirectionCenter,
                Key.Enter,
                Key.NumPadEnter -> {
                    // Index 0 is the back row. Any other value k is shifted by one to read
                    // recentEpisodes[k - 1], which exists because Down never passes size.
                    if (selected.intValue == 0) {
                        onClose()
                    } else {
                        val episode = recentEpisodes[selected.intValue - 1]
                        onSelect(episode.season, episode.episode)
                    }
                    true
                }

                else -> false
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
                .padding(26.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Added first, so its LazyColumn index 0 matches selected value 0. It receives the
            // shared selection state to draw its own highlight.
            item { RecentBackItem(onClose, selected).invoke(this) }

            item {
                Text(
                    text = "Недавно просмотренное",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // When the history is empty, a hint replaces the episode rows and only the back row
            // can be selected.
            if (recentEpisodes.isEmpty()) {
                item {
                    Text(
                        text = "История пока пуста.\nОткрой любую серию и нажми Back или Select,\nчтобы вставить её позицию в список.",
                        color = Color(0xFFCBCBD5),
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    )
                }
            } else {
                // Each row receives its index together with the shared selected state and
                // onSelect, so highlighting and clicks are handled inside RecentEpisodeItem.
                items(recentEpisodes.size) { index ->
                    RecentEpisodeItem(
                        recentEpisodes,
                        imageLoader,
                        epTitle,
                        onSelect,
                        selected,
                    ).invoke(this, index)
                }
            }

            // Footer hint naming the keys. It is never selectable, because the Down bound keeps
            // the selection above it.
            item {
                Text(
                    text = "OK — открыть серию • Back — закрыть",
                    color = Color(0xFF8F8F9D),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Card for one recent episode: a cover on the left, and the title, episode label and stopped-at
 * time on the right. positionMs is shown through formatTime. The card reacts to clicks and also to
 * the caller's selected flag.
 */
@Composable
fun RecentEpisodeCard(
    imageLoader: coil.ImageLoader,
    season: Int,
    episode: Int,
    title: String,
    positionMs: Long,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Both colors animate toward their new targets whenever selected flips, so moving the
    // selection cross-fades the old and new cards.
    val borderColor by animateColorAsState(
        targetValue = if (selected) Color.White else Color(0x33FFFFFF),
        label = "recentBorder",
    )
    val bgColor by animateColorAsState(
        targetValue = if (selected) Color(0xFFFF7A1A) else Color(0xFF151C2A),
        label = "recentBg",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(118.dp)
            .border(1.dp, borderColor, RoundedCornerShape(22.dp))
            .background(bgColor, RoundedCornerShape(22.dp))
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover fills the 120 dp strip and is cropped to keep its aspect ratio. The dark
        // background shows while it loads or if no image arrives.
        AsyncImage(
            model = CatalogRuntime.episodeCoverUrl(season, episode),
            contentDescription = title,
            imageLoader = imageLoader,
            modifier = Modifier
                .width(120.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B101A)),
            contentScale = ContentScale.Crop,
        )

        Spacer(modifier = Modifier.width(14.dp))

        Column(
            modifier = Modifier.fillMaxHeight(),
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted spacer takes all free height, pushing the episode label and position to
            // the bottom of the card whatever the title's line count.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = episodeLabel(season, episode),
                color = if (selected) Color.White else Color(0xFFD1D5DB),
                fontSize = 14.sp,
            )
            Text(
                text = "Остановился на ${formatTime(positionMs)}",
                color = if (selected) Color.White else Color(0xFF9CA3AF),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Fixed-height row with an icon, a bold title and a subtitle, highlighted the same way as
 * RecentEpisodeCard when selected.
 */
@Composable
fun RecentPanelCard(
    title: String,
    subtitle: String,
    positionText: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val bgColor by animateColorAsState(
        targetValue = if (selected) Color(0xFFFF7A1A) else Color(0xFF151C2A),
        label = "recentPanelBg",
    )
    val borderColor by animateColorAsState(
        targetValue = if (selected) Color.White else Color(0x33FFFFFF),
        label = "recentPanelBorder",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .border(1.dp, borderColor, RoundedCornerShape(20.dp))
            .background(bgColor, RoundedCornerShape(20.dp))
            .clickable { onClick() }
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            Text(
                text = title,
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = subtitle,
                color = Color(0xFFD1D5DB),
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Settings row with visual states chosen by the caller. It has no click handler, so input is
 * handled by whatever hosts it.
 */
@Composable
fun SettingsPanelRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    selected: Boolean,
    active: Boolean,
    enabled: Boolean = true,
) {
    // The order of the when sets priority: disabled beats selected, which beats active. For
    // example, enabled=false with selected=true gives the dim disabled background.
    val bgColor by animateColorAsState(
        targetValue = when {
            !enabled -> Color(0x44151C2A)
            selected -> Color(0xFFFF7A1A)
            active -> Color(0xFF263244)
            else -> Color(0xFF151C2A)
        },
        label = "settingsPanelBg",
    )
    // The border ignores enabled, so in that same case the border still takes the selected white.
    val borderColor by animateColorAsState(
        targetValue = when {
            selected -> Color.White
            active -> Color(0xFFFF7A1A)
            else -> Color(0x33FFFFFF)
        },
        label = "settingsPanelBorder",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .border(1.dp, borderColor, RoundedCornerShape(20.dp))
            .background(bgColor, RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and both texts switch to one muted gray when the row is disabled.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (enabled) Color.White else Color(0xFF6B7280),
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            Text(
                text = title,
                color = if (enabled) Color.White else Color(0xFF6B7280),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                color = if (enabled) Color(0xFFD1D5DB) else Color(0xFF6B7280),
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}
