/*
 * Builds the TV catalog menu: a header with action cards, a row or grid of season covers, and an
 * episode panel that slides up over them, plus settings, recent and phone-pairing overlays. Which
 * overlay is open is held in remembered boolean flags. The back handler, the root key consumer and
 * the dim layer all read those flags, and effects keyed on them return focus to the button that
 * opened a panel once it closes. Inside the episode panel, a key handler on the container moves a
 * shared focused-episode state, and an effect turns each change into a scroll target on a
 * conflated channel that a single collector animates. Covers near the current episode and around
 * the focused season are preloaded, while season and episode changes are only requested from the
 * caller through callbacks.
 */
package com.dallara.spplayer

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/**
 * The current season and episode arrive as parameters and are changed only by the caller, through
 * onSeasonSelect, onEpisodeSelect and onRecentSelect. All overlay visibility, focus, scroll and
 * hint state is remembered here, so it resets when the menu leaves composition.
 */
@Composable
fun MenuScreen(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    episodes: Map<Int, Int>,

    autoplay: Boolean,
    maxSeason: Int,
    randomMode: Boolean,
    watchProgress: WatchProgress,
    onClearProgress: () -> Unit,
    episodeViewMode: EpisodeViewMode,
    onEpisodeViewModeToggle: () -> Unit,
    getEpisodeProgress: (Int, Int) -> Float,
    recentEpisodes: List<RecentEpisode>,
    onRecentSelect: (Int, Int) -> Unit,
    hasProgress: Boolean,
    onContinueWatch: () -> Unit,
    onSeasonSelect: (Int) -> Unit,
    onEpisodeSelect: (Int) -> Unit,
    onAutoplayToggle: () -> Unit,
    epTitle: (Int, Int) -> String,
    onRandomToggle: () -> Unit,
    onRandomPlay: () -> Unit
) {
    // Kept as a state object rather than only a delegate, because the panel key handler receives
    // this object and writes it to close the panel, so a key-driven close goes through the same
    // state that the UI reads.
    val showEpisodesState = remember { mutableStateOf(false) }
    var showEpisodes by showEpisodesState
    var showSettings by remember { mutableStateOf(false) }
    var showRecent by remember { mutableStateOf(false) }
    var showPhonePairing by remember { mutableStateOf(false) }
    // Set once the pairing dialog has been shown. The focus-return effect at 245 checks it, so
    // that it does not pull focus to the phone button on first composition, when showPhonePairing
    // already starts out false.
    var phonePairingOpenedOnce by remember { mutableStateOf(false) }
    // The collected value is null while no phone is paired; the phone card then shows its connect
    // title instead of a device name.
    val pairedDevice by RemoteControlRuntime.pairedRemoteDevice.collectAsState()
    // Starts at 1 and is overwritten when the panel opens (see 290). It is kept as a state object
    // so the remembered key handler reads the live value without being rebuilt after each move.
    val focusedEpisodeState = remember { mutableIntStateOf(1) }
    var focusedEpisode by focusedEpisodeState
    // Follows whichever season cover last reported focus, not the selected season. It drives the
    // blurred background and the neighbour-cover preloading, so browsing seasons changes the
    // backdrop before anything is selected.
    var backgroundSeason by remember { mutableIntStateOf(season) }
    var menuHint by remember { mutableStateOf<String?>(null) }
    // Used as the key of the dismiss effect at 261. Every change restarts the 1200 ms timer, even
    // when the same hint text is shown twice in a row.
    var menuHintNonce by remember { mutableIntStateOf(0) }

    val context = LocalContext.current

    // Attached only to the cover whose season equals the current season (see 509 and 556).
    // Requests from the effect at 268 therefore land on that cover.
    val firstSeasonFocusRequester = remember { FocusRequester() }
    val menuFocusRequester = remember { FocusRequester() }
    val episodePanelFocusRequester = remember { FocusRequester() }
    val settingsButtonFocusRequester = remember { FocusRequester() }
    val recentButtonFocusRequester = remember { FocusRequester() }
    val phoneButtonFocusRequester = remember { FocusRequester() }

    val seasonsListState = rememberLazyListState()
    val episodesListState = rememberLazyListState()
    val episodesGridState = rememberLazyGridState()

    // Recreated whenever the panel opens or closes, the season changes or the view mode changes.
    // Because it is the key of the collector effect below, that effect restarts with a fresh
    // channel, and any scroll animation against the old list is cancelled. CONFLATED keeps only
    // the newest unread target, so fast key repeats replace each other instead of queueing
    // animations.
    val episodeScrollTargets = remember(showEpisodes, season, episodeViewMode) {
        Channel<Int>(Channel.CONFLATED)
    }
    // The time and key code of the last accepted navigation. They are remembered here, outside the
    // handler, so they survive the handler being rebuilt on season or mode changes;
    // shouldHandleEpisodeNavigation reads and updates them.
    val lastEpisodeNavigationAt = remember { mutableLongStateOf(0L) }
    val lastEpisodeNavigationKeyCode = remember { mutableIntStateOf(-1) }

    // Плавный scroll серий через animateScrollToItem.
    LaunchedEffect(episodeScrollTargets) {
        // While the panel is closed the collector exits at once. Opening the panel creates a new
        // channel, which restarts this effect.
        if (!showEpisodes) return@LaunchedEffect

        // Suspends waiting for each target, and runs one animation at a time until the effect is
        // cancelled. While an animation runs, newer sends overwrite one another, so only the
        // latest is taken next.
        for (targetIndex in episodeScrollTargets) {
            if (episodeViewMode == EpisodeViewMode.ROW) {
                // Every target except index 0 is scrolled with a -80 pixel offset rather than
                // flush. The first card always scrolls flush.
                episodesListState.animateScrollToItem(
                    index = targetIndex,
                    scrollOffset = if (targetIndex == 0) 0 else -80
                )
            } else {
                // The grid has 4 columns (see 692), so indices 0 to 3 form the first row and
                // scroll flush. Later rows use -40; for example, index 5 is on the second row and
                // gets -40.
                episodesGridState.animateScrollToItem(
                    index = targetIndex,
                    scrollOffset = if (targetIndex < 4) 0 else -40
                )
            }
        }
    }

    // Keyed on focusedEpisode, so every move reruns this effect, and also keyed on the channel, so
    // a fresh channel gets the current target straight away. For example, numbers [1, 2, 3, 5]
    // with episode 5 focused send index 3. A focused number that is not in the list gives indexOf
    // -1, which is coerced to 0.
    LaunchedEffect(showEpisodes, season, focusedEpisode, episodeViewMode, episodeScrollTargets) {
        if (!showEpisodes) return@LaunchedEffect

        val visibleEpisodeNumbers = CatalogRuntime.episodeNumbers(season)
        // A season with no episodes sends nothing, so the list is not scrolled.
        if (visibleEpisodeNumbers.isEmpty()) return@LaunchedEffect

        // Скроллим вручную по текущему списку серий.
        val targetIndex = visibleEpisodeNumbers
            .indexOf(focusedEpisode)
            .coerceAtLeast(0)

        // trySend on a conflated channel does not suspend; it replaces any target the collector
        // has not taken yet.
        episodeScrollTargets.trySend(targetIndex)
    }

    // Keyed on the playing season and episode, not on the focused one. It preloads a window of up
    // to 7 covers, starting two before the current episode. For example, current index 10 drops 8
    // and takes indices 8 to 14; index 0 or 1 starts at 0 and takes 0 to 6; a missing episode is
    // treated as index 0.
    LaunchedEffect(season, episode) {
        val episodeNumbers = CatalogRuntime.episodeNumbers(season)

        val currentIndex = episodeNumbers
            .indexOf(episode)
            .coerceAtLeast(0)

        episodeNumbers
            .drop((currentIndex - 2).coerceAtLeast(0))
            .take(7)
            .forEach { itEpisode ->
                preloadImage(
                    imageLoader = imageLoader,
                    context = context,
                    url = CatalogRuntime.episodeCoverUrl(
                        key = season,
                        episode = itEpisode
                    )
                )
            }
    }

    // Preloads the covers of the seasons returned by previousSeason and nextSeason along with the
    // focused one. Moving focus one cover left or right can then show its backdrop from the image
    // loader.
    LaunchedEffect(backgroundSeason) {
        listOf(
            CatalogRuntime.previousSeason(backgroundSeason),
            backgroundSeason,
            CatalogRuntime.nextSeason(backgroundSeason)
        ).forEach { seasonForPreload ->
            preloadImage(
                imageLoader = imageLoader,
                context = context,
                url = CatalogRuntime.seasonCoverUrl(seasonForPreload)
            )
        }
    }

    // Enabled only while some overlay is open; on the plain catalog the press is not intercepted
    // here. Each press closes exactly one layer, in this order: pairing, settings, recent, and
    // finally the episode panel, which is drawn beneath the other three.
    BackHandler(enabled = showSettings || showRecent || showEpisodes || showPhonePairing) {
        // Back закрывает верхнюю открытую панель; выход из приложения —
        // только с главной страницы каталога.
        if (showPhonePairing) {
            showPhonePairing = false
        } else if (showSettings) {
            showSettings = false
        } else if (showRecent) {
            showRecent = false
        } else {
            showEpisodes = false
        }
    }

    // This effect also runs on first composition, with settings closed, and so requests the
    // settings button after 180 ms. The season focus request from the effect at 268, which comes
    // after 250 + 80 ms, then takes focus. runCatching absorbs the exception that requestFocus
    // throws when its requester is not attached.
    LaunchedEffect(showSettings) {
        if (showSettings) return@LaunchedEffect

        delay(180)
        runCatching {
            settingsButtonFocusRequester.requestFocus()
        }
    }

    // Same pattern as the settings effect: closing recent returns focus to its icon card after 180
    // ms. This also fires at start, before the season focus request at 268 overrides it.
    LaunchedEffect(showRecent) {
        if (showRecent) return@LaunchedEffect

        delay(180)
        runCatching {
            recentButtonFocusRequester.requestFocus()
        }
    }

    LaunchedEffect(showPhonePairing) {
        if (showPhonePairing) {
            // Запоминаем, что pairing-диалог уже открывался, чтобы при его
            // закрытии вернуть фокус на кнопку телефона.
            phonePairingOpenedOnce = true
            return@LaunchedEffect
        }

        // Skips the startup run, since the dialog has never been opened at that point.
        if (!phonePairingOpenedOnce) return@LaunchedEffect

        delay(180)
        runCatching {
            phoneButtonFocusRequester.requestFocus()
        }
    }

    // Relaunched on each nonce change, which cancels the previous timer. A hint therefore stays
    // for 1200 ms after the latest change, and the initial run, with no hint set, does nothing.
    LaunchedEffect(menuHintNonce) {
        if (menuHint != null) {
            delay(1200)
            menuHint = null
        }
    }

    // Runs 250 ms after the panel opens or closes, or after a season or mode change. When the
    // panel is closed, this effect takes no focus while settings is open. Otherwise, in ROW mode
    // it first scrolls the season row to the current season, because a lazy row composes only
    // visible items and the requester exists only on the current season's cover. The grid has no
    // state to scroll.
    LaunchedEffect(showEpisodes, season, episodeViewMode) {
        delay(250)

        if (!showEpisodes) {
            if (!showSettings) {
                if (episodeViewMode == EpisodeViewMode.ROW) {
                    seasonsListState.scrollToItem(CatalogRuntime.seasonIndex(season))
                }
            } else {
                return@LaunchedEffect
            }

            delay(80)
            runCatching {
                firstSeasonFocusRequester.requestFocus()
            }

            return@LaunchedEffect
        }

        // Reached only with the panel open; from here, focus moves into the episode panel.
        val episodeNumbers = CatalogRuntime.episodeNumbers(season)

        // Chooses the starting mark. The playing episode is used if this season contains it;
        // otherwise the first episode; and 1 for an empty list. For example, list [1, 2, 3] with
        // episode 9 gives 1.
        focusedEpisode = if (episode in episodeNumbers) {
            episode
        } else {
            episodeNumbers.firstOrNull() ?: 1
        }

        // Jumps without animation. The focusedEpisode change also triggers the effect at 163,
        // which sends the same index for an animated scroll.
        val index = episodeNumbers.indexOf(focusedEpisode).coerceAtLeast(0)

        if (episodeViewMode == EpisodeViewMode.ROW) {
            episodesListState.scrollToItem(index)
        } else {
            episodesGridState.scrollToItem(index)
        }

        // Focus moves only after the 120 ms wait.
        delay(120)
        runCatching {
            // Focus goes to the panel container, not to an individual card; the preview key
            // handler on that container moves the marked episode and opens it.
            episodePanelFocusRequester.requestFocus()
        }
    }

    // While episodes are shown, the header slides up 210 dp and fades to 0.18 alpha, leaving the
    // season strip faintly visible behind the panel.
    val topOffset by animateDpAsState(
        targetValue = if (showEpisodes) (-210).dp else 0.dp,
        label = "topOffset"
    )

    val topAlpha by animateFloatAsState(
        targetValue = if (showEpisodes) 0.18f else 1f,
        label = "topAlpha"
    )

    // The root box is focusable and sits above every card. Its onKeyEvent sees KeyDown events that
    // the focused descendants did not consume.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(menuFocusRequester)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF101827),
                        Color(0xFF05070B)
                    )
                )
            )
            // Пока открыта боковая панель или диалог, KeyDown поглощается здесь.
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false

                // Returning true consumes the event. Returning false passes it on, so Back, which
                // the BackHandler handles, and plain navigation still work.
                showSettings || showRecent || showPhonePairing
            }
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // Crossfades over 450 ms whenever backgroundSeason changes; during the fade, the old and
        // the new cover are both composed.
        AnimatedContent(
            targetState = backgroundSeason,
            transitionSpec = {
                fadeIn(animationSpec = tween(durationMillis = 450)) togetherWith
                        fadeOut(animationSpec = tween(durationMillis = 450))
            },
            label = "seasonBackgroundFade"
        ) { bgSeason ->
            AsyncImage(
                model = CatalogRuntime.seasonCoverUrl(bgSeason),
                contentDescription = null,
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(15.dp)
            )
        }

        // A dark gradient over the blurred cover, with alpha rising toward the bottom so the text
        // and cards stay readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x6605070B),
                            Color(0xAA05070B),
                            Color(0xDD05070B)
                        )
                    )
                )
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = topOffset)
                .graphicsLayer {
                    alpha = topAlpha
                }
                .padding(42.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "SOUTH PARK",
                    color = Color.White,
                    fontSize = 44.sp
                )

                Spacer(Modifier.width(20.dp))

                // While the panel is open, this shows the season title with its episode count;
                // specials use their own noun for the count.
                Text(
                    if (showEpisodes) {
                        val episodesCount = CatalogRuntime.episodeNumbers(season).size

                        if (CatalogRuntime.isSpecials(season)) {
                            "${seasonTitle(season)} · $episodesCount выпусков"
                        } else {
                            "${seasonTitle(season)} · $episodesCount серий"
                        }
                    } else {
                        "Выбери сезон"
                    },
                    color = Color(0xFFFF8A2A),
                    fontSize = 22.sp
                )
            }

            Spacer(Modifier.height(28.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The continue card appears only when the saved position is over 5 seconds. For
                // example, 4 000 ms hides it and 6 000 ms shows it.
                if (watchProgress.positionMs > 5_000) {
                    MenuActionCard(
                        icon = Icons.Default.PlayArrow,
                        title = "${episodeCompactLabel(watchProgress.season, watchProgress.episode)} · ${formatTime(watchProgress.positionMs)}",
                        selected = false,
                        false,
                        modifier = Modifier.width(230.dp),
                        onClick = onContinueWatch
                    )
                }

                MenuActionCard(
                    icon = Icons.Default.Casino,
                    title = "Случайная",
                    selected = false,
                    false,
                    modifier = Modifier.width(190.dp),
                    onClick = onRandomPlay
                )

                // A local copy, so the safe-call chain reads the collected value once. A device or
                // a device name that is null falls back to the connect title.
                val connectedPhone = pairedDevice

                MenuActionCard(
                    icon = Icons.Default.PhoneAndroid,
                    title = connectedPhone?.deviceName?.let { "Телефон: $it" } ?: "Подключить телефон",
                    selected = showPhonePairing,
                    false,
                    modifier = Modifier
                        .width(260.dp)
                        .focusRequester(phoneButtonFocusRequester),
                    onClick = {
                        showPhonePairing = true
                    }
                )

                // The requester lets the effect at 236 return focus here once the recent panel
                // closes.
                MenuIconCard(
                    icon = Icons.Default.History,
                    selected = showRecent,
                    modifier = Modifier.focusRequester(recentButtonFocusRequester),
                    onClick = {
                        showRecent = true
                    }
                )

                // The requester lets the effect at 227 return focus here once the settings panel
                // closes.
                MenuIconCard(
                    icon = Icons.Default.Settings,
                    selected = showSettings,
                    modifier = Modifier.focusRequester(settingsButtonFocusRequester),
                    onClick = {
                        showSettings = true
                    }
                )
            }

            Spacer(Modifier.height(34.dp))

            Text(
                "Сезоны",
                color = Color(0xFF9CA3AF),
                fontSize = 20.sp
            )

            Spacer(Modifier.height(12.dp))

            // The season layout also follows episodeViewMode. ROW uses a lazy row with a state
            // that the effect at 268 scrolls; GRID uses a fixed 5-column grid without a state.
            if (episodeViewMode == EpisodeViewMode.ROW) {
                LazyRow(
                    state = seasonsListState,
                    horizontalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    val seasonKeys = CatalogRuntime.seasonKeys()

                    // Here, focused marks the current season, not input focus. The requester and
                    // the down-arrow marker attach to it. A click reports the season and opens the
                    // panel in the same step, while gaining focus only moves the background.
                    items(seasonKeys) { selectedSeason ->
                        val focused = selectedSeason == season

                        Column(
                            modifier = Modifier.width(178.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            FocusableCover(
                                title = seasonTitle(selectedSeason).uppercase(Locale.ROOT),
                                subtitle = CatalogRuntime.seasonSubtitle(selectedSeason),
                                url = CatalogRuntime.seasonCoverUrl(selectedSeason),
                                w = 178,
                                h = 100,
                                focused = focused,
                                boost = 0.055f,
                                imageLoader = imageLoader,
                                focusRequester = if (focused) firstSeasonFocusRequester else null,
                                onClick = {
                                    onSeasonSelect(selectedSeason)
                                    showEpisodes = true
                                },
                                onFocused = {
                                    backgroundSeason = selectedSeason
                                }
                            )

                            // The arrow under the current season is hidden while the panel covers
                            // the strip.
                            if (!showEpisodes && focused) {
                                Text(
                                    "▼",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    modifier = Modifier.padding(top = 8.dp)
                                )
                            }
                        }
                    }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(520.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    val seasonKeys = CatalogRuntime.seasonKeys()

                    // Same cover wiring as the row, at the grid's smaller size.
                    items(seasonKeys) { itSeason ->
                        val focused = itSeason == season

                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            FocusableCover(
                                title = seasonTitle(itSeason).uppercase(Locale.ROOT),
                                subtitle = CatalogRuntime.seasonSubtitle(itSeason),
                                url = CatalogRuntime.seasonCoverUrl(itSeason),
                                w = 168,
                                h = 94,
                                focused = focused,
                                boost = 0.050f,
                                imageLoader = imageLoader,
                                focusRequester = if (focused) firstSeasonFocusRequester else null,
                                onClick = {
                                    onSeasonSelect(itSeason)
                                    showEpisodes = true
                                },
                                onFocused = {
                                    backgroundSeason = itSeason
                                }
                            )

                            if (!showEpisodes && focused) {
                                Text(
                                    "▼",
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    modifier = Modifier.padding(top = 6.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        // One shared dim layer at 72 % black for any open overlay. It is drawn after the header
        // and before the panels, so it dims only the catalog.
        AnimatedVisibility(
            visible = showSettings || showRecent || showEpisodes || showPhonePairing,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.72f))
            )
        }

        // Slides in from half of its own height, anchored bottom-start inside the same 42 dp
        // margin the header uses.
        AnimatedVisibility(
            visible = showEpisodes,
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 2 }),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 42.dp, end = 42.dp, bottom = 42.dp)
        ) {
            // The handler is rebuilt only when the season, view mode or select callback changes.
            // The focused episode is read through its state, so the handler sees focus changes
            // without being rebuilt.
            val panelKeyHandler = remember(
                season,
                episodeViewMode,
                onEpisodeSelect
            ) {
                // season is passed by value, which is why it is one of the remember keys. The
                // focus and visibility states are passed as state objects.
                episodePanelKeyHandler(
                    episodeViewMode = episodeViewMode,
                    onEpisodeSelect = onEpisodeSelect,
                    showEpisodes = showEpisodesState,
                    lastEpisodeNavigationAt = lastEpisodeNavigationAt,
                    lastEpisodeNavigationKeyCode = lastEpisodeNavigationKeyCode,
                    focusedEpisode = focusedEpisodeState,
                    season = season
                )
            }

            // onPreviewKeyEvent sees each key before any descendant does, so arrows and confirm
            // are handled on the container before the covers inside can react.
            Column(
                modifier = Modifier
                    .focusRequester(episodePanelFocusRequester)
                    .focusable()
                    .onPreviewKeyEvent(panelKeyHandler)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (CatalogRuntime.isSpecials(season)) {
                            seasonTitle(season)
                        } else {
                            "Серии · ${seasonTitle(season)}"
                        },
                        color = Color.White,
                        fontSize = 28.sp
                    )

                    Spacer(Modifier.width(14.dp))
                    // In ROW mode, Up closes the panel directly; in GRID mode, Up goes through
                    // focusEpisodeGridVertical.
                    Text(
                        "Back/↑ — к сезонам",
                        color = Color(0xFF6B7280),
                        fontSize = 16.sp
                    )
                }

                Spacer(Modifier.height(18.dp))

                if (episodeViewMode == EpisodeViewMode.ROW) {
                    LazyRow(
                        modifier = Modifier.height(344.dp),
                        state = episodesListState,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        val episodeNumbers = CatalogRuntime.episodeNumbers(season)

                        // Items are keyed by episode number, so item identity follows the number
                        // rather than the position.
                        items(episodeNumbers, key = { it }) { episode ->
                            val focused = episode == focusedEpisode
                            val title = epTitle(season, episode)
                            val epProgress = getEpisodeProgress(season, episode)
                            // Specials label each cover as a release number, other seasons as an
                            // episode number.
                            val coverLabel = if (CatalogRuntime.isSpecials(season)) "ВЫПУСК $episode" else "Эпизод $episode"

                            Column(
                                modifier = Modifier
                                    .width(242.dp)
                                    .padding(top = 10.dp, bottom = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                FocusableCover(
                                    title = coverLabel,
                                    subtitle = title,
                                    url = CatalogRuntime.episodeCoverUrl(season, episode),
                                    w = 242,
                                    h = 136,
                                    focused = focused,
                                    boost = 0.060f,
                                    imageLoader = imageLoader,
                                    watchProgress = epProgress,
                                    onClick = {
                                        onEpisodeSelect(episode)
                                    },
                                    onFocused = {
                                        if (focusedEpisode != episode) {
                                            // The check skips a redundant write when this episode
                                            // is already marked.
                                            focusedEpisode = episode
                                        }
                                    }
                                )
                            }
                        }
                    }
                } else {
                    // Four columns, matching the first-row test `targetIndex < 4` in the scroll
                    // collector.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(430.dp),
                        state = episodesGridState,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        val episodeNumbers = CatalogRuntime.episodeNumbers(season)

                        items(episodeNumbers) { episode ->
                            val focused = episode == focusedEpisode
                            val title = epTitle(season, episode)
                            val epProgress = getEpisodeProgress(season, episode)

                            Column(
                                modifier = Modifier
                                    .padding(top = 10.dp, bottom = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // In the grid, the episode title goes into the cover's title, and
                                // the subtitle is left empty.
                                FocusableCover(
                                    title = title,
                                    subtitle = "",
                                    url = CatalogRuntime.episodeCoverUrl(season, episode),
                                    w = 230,
                                    h = 128,
                                    focused = focused,
                                    boost = 0.055f,
                                    imageLoader = imageLoader,
                                    watchProgress = epProgress,
                                    onClick = {
                                        onEpisodeSelect(episode)
                                    },
                                    onFocused = {
                                        if (focusedEpisode != episode) {
                                            focusedEpisode = episode
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The dialog is centred over the dim layer. Clearing the flag in onClose lets the effect
        // at 245 put focus back on the phone card.
        AnimatedVisibility(
            visible = showPhonePairing,
            enter = fadeIn() + scaleIn(initialScale = 0.94f),
            exit = fadeOut() + scaleOut(targetScale = 0.94f),
            modifier = Modifier.align(Alignment.Center)
        ) {
            TvPairingDialog(
                onClose = {
                    showPhonePairing = false
                }
            )
        }

        AnimatedVisibility(
            visible = showSettings,
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { it }),
            exit = fadeOut() + slideOutHorizontally(targetOffsetX = { it }),
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // Each toggle calls the caller first and then shows a hint chosen from the value
            // captured before the toggle. For example, with autoplay true the hint announces that
            // it is now off, and in ROW mode the hint announces the grid. All four hints share the
            // same nonce setters, so a newer hint restarts the dismiss timer.
            SettingsPanel(
                autoplay = autoplay,
                randomMode = randomMode,
                hasProgress = hasProgress,
                onAutoplayToggle = {
                    onAutoplayToggle()
                    showMenuHint(
                        text = if (autoplay) {
                            "Автопереход выключен"
                        } else {
                            "Автопереход включён"
                        },
                        setMenuHint = { menuHint = it },
                        menuHintNonce = { menuHintNonce },
                        setMenuHintNonce = { menuHintNonce = it }
                    )
                },
                episodeViewMode = episodeViewMode,
                onEpisodeViewModeToggle = {
                    onEpisodeViewModeToggle()
                    showMenuHint(
                        text = if (episodeViewMode == EpisodeViewMode.ROW) {
                            "Вид каталога: сетка"
                        } else {
                            "Вид каталога: лента"
                        },
                        setMenuHint = { menuHint = it },
                        menuHintNonce = { menuHintNonce },
                        setMenuHintNonce = { menuHintNonce = it }
                    )
                },
                onRandomToggle = {
                    onRandomToggle()
                    showMenuHint(
                        text = if (randomMode) {
                            "После серии: по порядку"
                        } else {
                            "После серии: случайно"
                        },
                        setMenuHint = { menuHint = it },
                        menuHintNonce = { menuHintNonce },
                        setMenuHintNonce = { menuHintNonce = it }
                    )
                },
                onClearProgress = {
                    onClearProgress()
                    showMenuHint(
                        text = "Продолжить просмотр сброшено",
                        setMenuHint = { menuHint = it },
                        menuHintNonce = { menuHintNonce },
                        setMenuHintNonce = { menuHintNonce = it }
                    )
                },
                onClose = {
                    showSettings = false
                }
            )
        }

        AnimatedVisibility(
            visible = showRecent,
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { it }),
            exit = fadeOut() + slideOutHorizontally(targetOffsetX = { it }),
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // Selecting an entry closes the panel before forwarding the season and episode to the
            // caller.
            RecentPanel(
                imageLoader = imageLoader,
                recentEpisodes = recentEpisodes,
                epTitle = epTitle,
                onSelect = { seasonValue, episodeValue ->
                    showRecent = false
                    onRecentSelect(seasonValue, episodeValue)
                },
                onClose = {
                    showRecent = false
                }
            )
        }

        // Slides 30 pixels down from above. orEmpty is needed because menuHint is already null
        // while the exit animation still draws this content.
        AnimatedVisibility(
            visible = menuHint != null,
            enter = fadeIn() + slideInVertically(initialOffsetY = { -30 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { -30 }),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 36.dp)
        ) {
            Box(
                modifier = Modifier
                    .background(
                        color = Color(0xEE111827),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = Color(0x55FFFFFF),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .padding(horizontal = 26.dp, vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = menuHint.orEmpty(),
                    color = Color.White,
                    fontSize = 20.sp
                )
            }
        }
    }
}

/**
 * Handles the episode panel's keys: Left and Right move the marked episode (in the grid Up and Down
 * move it a row, Up from the first row closes the panel, as Up does in the row view), confirm opens
 * it. Returning true consumes the key. Moves pass shouldHandleEpisodeNavigation, which drops
 * duplicate presses and too fast repeats.
 */
private fun episodePanelKeyHandler(
    episodeViewMode: EpisodeViewMode,
    onEpisodeSelect: (Int) -> Unit,
    showEpisodes: MutableState<Boolean>,
    lastEpisodeNavigationAt: MutableLongState,
    lastEpisodeNavigationKeyCode: MutableIntState,
    focusedEpisode: MutableIntState,
    season: Int
): (KeyEvent) -> Boolean = { keyEvent ->
    val grid = episodeViewMode == EpisodeViewMode.GRID
    val navigate = { shouldHandleEpisodeNavigation(lastEpisodeNavigationAt, lastEpisodeNavigationKeyCode, keyEvent.nativeKeyEvent) }
    when (keyEvent.type) {
        // Moves are gated by the lazy navigate lambda, so confirm and the row-mode Up never touch
        // the throttle state, and Left, Right and Down are consumed even when the throttle rejects
        // them.
        KeyEventType.KeyDown -> when (keyEvent.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Opens whatever is marked at the moment of the press, read from the shared state.
                onEpisodeSelect(focusedEpisode.readFocusedEpisode())
                true
            }

            Key.DirectionLeft, Key.DirectionRight -> {
                // The candidate is plain arithmetic on the episode number; for example, 5 with
                // Right gives 6. The season and the candidate are passed to focusEpisodeSmooth.
                val step = if (keyEvent.key == Key.DirectionLeft) -1 else 1
                if (navigate()) focusEpisodeSmooth(season, focusedEpisode, focusedEpisode.readFocusedEpisode() + step)
                true
            }

            Key.DirectionUp -> {
                // In ROW mode, Up closes the panel at once with no throttle; in GRID mode, Up is a
                // throttled one-row move.
                if (!grid) showEpisodes.writeShowEpisodes(false)
                else if (navigate()) focusEpisodeGridVertical(season, focusedEpisode, showEpisodes, -1)
                true
            }

            Key.DirectionDown -> {
                // Short-circuits in ROW mode, so Down is neither throttled nor consumed there;
                // returning false lets it continue to other handlers.
                if (grid && navigate()) focusEpisodeGridVertical(season, focusedEpisode, showEpisodes, 1)
                grid
            }

            else -> false
        }
        // Releases are consumed for the same keys that KeyDown consumes, so a release never
        // reaches another handler without its press. Down is consumed only in the grid.
        KeyEventType.KeyUp -> when (keyEvent.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> true
            Key.DirectionUp, Key.DirectionLeft, Key.DirectionRight -> true
            Key.DirectionDown -> grid
            else -> false
        }
        else -> false
    }
}
