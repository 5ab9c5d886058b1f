/*
 * Plays one episode full screen on a TV through ExoPlayer and draws the remote-driven overlays
 * over it: controls panel, description, catalog, skip buttons, error panel and next-episode card.
 * PlayerScreen keeps every piece of UI state as remembered Compose state. It hands those same
 * holders to the top-level helpers, to PlayerStateListener, to PlayerScreenKeyHandler and to
 * PlayerRemoteCommandCollector, so a key press, a phone command and a player event all change one
 * shared set. Effects keyed on season, episode and replay reload media through loadCurrent, poll
 * the position every 500 ms, and run the timers for auto-next, error retry, panel hiding and hint
 * fading. Moves to another episode go through prepareEpisodeSwitch before the caller's callback,
 * so the next load starts from cleared state.
 */
package com.dallara.spplayer

import android.view.SurfaceView
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.ImageLoader
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The player's figures, kept in one place.
/** The intro runs to here; "skip intro" jumps here. */
internal const val INTRO_END_MS = 30_000L
/** The last part of an episode that counts as credits. */
internal const val CREDITS_LENGTH_MS = 20_000L
/** Seconds the next-episode card counts down before autoplay opens it. */
internal const val AUTO_NEXT_SECONDS = 10
/** Seconds the error panel waits before it retries by itself. */
internal const val ERROR_RETRY_SECONDS = 5
/** The controls panel hides after this long without a key. */
private const val CONTROLS_HIDE_MS = 6_000L
/** Where the catalog service keeps an episode's media. */
internal fun episodeMediaUrl(season: Int, episode: Int): String =
    "$SP_BASE_URL/media/${CatalogRuntime.apiId(season)}/$episode.mp4"

/**
 * The TV player: the episode's media in ExoPlayer on a surface, with the remote's overlays
 * (controls, description, catalog, skip buttons, error panel, next-episode card). Keys go through
 * PlayerScreenKeyHandler, a paired phone's commands through PlayerRemoteCommandCollector.
 */
@Composable
fun PlayerScreen(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    startPositionMs: Long,
    /** Changes when the episode that plays is opened again, to load it again. */
    replay: Int,
    nextSeason: Int,
    nextEpisode: Int,
    episodes: Map<Int, Int>,
    description: String,
    autoplay: Boolean,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    onNextEpisode: () -> Unit,
    onEpisodePick: (Int, Int) -> Unit,
    onBackToMenu: () -> Unit,
    getEpisodeProgress: (Int, Int) -> Float,
    epTitle: (Int, Int) -> String,
) {
    val context = LocalContext.current
    // remember has no key here, so one ExoPlayer lives as long as this screen stays in
    // composition. Changing episode swaps its media item in loadCurrent and never builds a new
    // player.
    val player = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    // Starts true so the loading text shows before the first load effect has run.
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    // Cleared by loadCurrent and prepareEpisodeSwitch. While it is false, the polling loop leaves
    // positionMs alone and the skip buttons stay hidden.
    val currentEpisodeReady = remember { mutableStateOf(false) }
    // Seeded with the resume point so the panel shows that time, not zero, until the player is
    // ready and polling takes over.
    val positionMs = remember { mutableLongStateOf(startPositionMs) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // playbackFinished is the raw end-of-media flag, handed to the listener. ended is what
    // actually shows the next-episode card, and it is only raised from playbackFinished when the
    // card has not been dismissed.
    val playbackFinished = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    // Set by Back on the card so the card does not come back for this episode; loadCurrent and
    // prepareEpisodeSwitch clear it.
    val autoNextDismissed = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(AUTO_NEXT_SECONDS) }
    val errorCountdown = remember { mutableIntStateOf(ERROR_RETRY_SECONDS) }
    // Index of the highlighted error pill: 0 retry, 1 next, 2 menu. Sideways moves clamp it to
    // 0..2.
    val selectedErrorAction = remember { mutableIntStateOf(0) }
    val controlsPanelVisible = remember { mutableStateOf(false) }
    val catalogVisible = remember { mutableStateOf(false) }
    val descriptionVisible = remember { mutableStateOf(false) }
    // Index into the panel's seven buttons, 0..6, in the order clickSelectedControl uses. It
    // starts on 1, play/pause.
    val selectedControl = remember { mutableIntStateOf(1) }
    // 0 is the progress bar, where Left/Right seek; 1 is the button row, where Left/Right move
    // between buttons.
    val selectedPanelRow = remember { mutableIntStateOf(1) }
    // Guard for backToMenuSafe so leaving happens once even if Back or Menu arrives again.
    val leavingScreen = remember { mutableStateOf(false) }
    val descriptionActionNonce = remember { mutableIntStateOf(0) }
    val catalogActionNonce = remember { mutableIntStateOf(0) }
    // Bumped by touchControls. It is a key of the auto-hide effect, so every panel action restarts
    // the 6 s timer.
    val lastControlAction = remember { mutableIntStateOf(0) }
    // 0 is the season row, where sideways moves change the season; 1 is the episode row, where
    // they step through that season's episodes.
    val catalogRow = remember { mutableIntStateOf(0) }
    // The catalog cursor starts on the episode that plays. remoteNavigateDown sets it back to it
    // each time the catalog opens.
    val catalogSeason = remember { mutableIntStateOf(season) }
    val catalogEpisode = remember { mutableIntStateOf(episode) }
    val centerHintType = remember { mutableStateOf<HintType?>(null) }
    val centerHintText = remember { mutableStateOf("") }
    // showHint bumps this on every hint. The fade effect is keyed on it, so the same hint shown
    // twice still gets a fresh second.
    val centerHintNonce = remember { mutableIntStateOf(0) }
    val descriptionScrollState = rememberScrollState()
    // Lets non-suspending key and command handlers launch the description scroll animations.
    val playerUiScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Built once and given the state holders by reference, so its writes land in the same state
    // the UI reads.
    val listener = remember {
        PlayerStateListener(
            player, isPlaying, loading, loadError, currentEpisodeReady, positionMs, durationMs, playbackFinished,
            errorCountdown, selectedErrorAction, controlsPanelVisible, centerHintType, centerHintText, centerHintNonce
        )
    }

    // Keyed on a player that never changes, so the listener is added once. PlayerReleaseOnDispose
    // is this effect's result, and its dispose runs when the screen leaves composition.
    DisposableEffect(player) {
        player.addListener(listener)
        PlayerReleaseOnDispose(this, player, listener)
    }

    // replay is a key so that opening the same season and episode again still reloads it from
    // startPositionMs.
    LaunchedEffect(season, episode, replay) {
        loadCurrent(
            season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed,
            currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible,
            selectedControl, selectedPanelRow, loading, loadError, errorCountdown, selectedErrorAction, isPlaying
        )
        // Focus goes to the Box below so its onKeyEvent receives remote keys. runCatching keeps a
        // throw from requestFocus from ending this effect.
        runCatching { focusRequester.requestFocus() }
    }

    // The position on screen follows the player, and the TV publishes its state for the phone.
    LaunchedEffect(season, episode) {
        // Runs until a season or episode change or leaving the screen cancels the effect; the
        // delay is where cancellation takes hold.
        while (true) {
            // Copied only once the episode is ready, so the seeded resume point stays on screen
            // while loading. A negative position is clamped to 0.
            if (currentEpisodeReady.value) positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // ExoPlayer reports an unknown duration as a negative value, so only a positive one
            // overwrites the last known duration.
            if (player.duration > 0L) durationMs.longValue = player.duration
            // A fresh snapshot with the wall-clock time goes out each tick, so the phone side gets
            // an update about every 500 ms even when nothing changed.
            RemoteControlRuntime.updateTvPlayerState(
                RemotePlayerState(
                    true, season, episode, positionMs.longValue, durationMs.longValue, player.playWhenReady,
                    loading.value, loadError.value, System.currentTimeMillis()
                )
            )
            delay(500)
        }
    }

    // The end of the episode brings up the next-episode card, unless it was dismissed.
    LaunchedEffect(playbackFinished.value) {
        // The effect is keyed on playbackFinished alone. After Back has dismissed the card, the
        // card stays away until a load clears both flags and playback finishes again.
        if (playbackFinished.value && !autoNextDismissed.value) {
            // The countdown is reset before the card appears, so it always opens at 10.
            countdown.intValue = AUTO_NEXT_SECONDS
            ended.value = true
        }
    }

    // Built on each composition with the current season and episode. skipCredits saves full
    // progress, clears state and calls onNextEpisode.
    val goNext = {
        skipCredits(
            player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished,
            currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible
        )
    }

    // With autoplay the card counts down and opens the next episode; without, it waits for OK.
    LaunchedEffect(ended.value, autoplay) {
        // Without autoplay the effect stops here and the card waits for OK. Turning autoplay on
        // while the card shows restarts this loop from the countdown's current value, which is not
        // reset.
        if (!ended.value || !autoplay) return@LaunchedEffect
        // With countdown at 10, ten one-second ticks pass before the card moves on. If ended turns
        // false first, through OK or Back, the key change cancels this loop, so goNext cannot run
        // twice.
        while (countdown.intValue > 0) {
            delay(1_000)
            countdown.intValue -= 1
        }
        // ended is cleared before moving on, so the card does not stay over the next episode's
        // load.
        ended.value = false
        goNext()
    }

    // The error panel retries by itself when its countdown runs out.
    LaunchedEffect(loadError.value) {
        // loadCurrent resets errorCountdown to 5 and clears loadError. That key change cancels
        // this loop, and a later error raises loadError again and starts a fresh 5 s count.
        if (!loadError.value) return@LaunchedEffect
        while (errorCountdown.intValue > 0) {
            delay(1_000)
            errorCountdown.intValue -= 1
        }
        // Reloads the same season and episode from the original startPositionMs, not from where
        // playback failed.
        loadCurrent(
            season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed,
            currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible,
            selectedControl, selectedPanelRow, loading, loadError, errorCountdown, selectedErrorAction, isPlaying
        )
    }

    // Restarts on each visibility change and each touchControls bump. An action 4 s after opening
    // pushes hiding to 6 s after that action.
    LaunchedEffect(controlsPanelVisible.value, lastControlAction.intValue) {
        if (!controlsPanelVisible.value) return@LaunchedEffect
        delay(CONTROLS_HIDE_MS)
        controlsPanelVisible.value = false
    }

    // Each new hint cancels the previous wait, so repeated seeks keep the hint up until 1 s after
    // the last one.
    LaunchedEffect(centerHintNonce.intValue) {
        if (centerHintType.value == null) return@LaunchedEffect
        delay(1_000)
        centerHintType.value = null
    }

    // collect suspends for the effect's whole life. season, episode, randomMode and autoplay are
    // keys because they reach the collector as plain values, while the state holders go by
    // reference and stay current.
    LaunchedEffect(season, episode, randomMode, autoplay) {
        RemoteControlRuntime.tvCommands.collect(
            PlayerRemoteCommandCollector(
                player, isPlaying, centerHintType, centerHintText, centerHintNonce, positionMs, controlsPanelVisible,
                selectedPanelRow, lastControlAction, onProgressSave, season, episode, onNextEpisode, ended,
                autoNextDismissed, playbackFinished, currentEpisodeReady, loading, durationMs, catalogVisible,
                descriptionVisible, descriptionScrollState, playerUiScope, catalogRow, selectedControl,
                descriptionActionNonce, catalogSeason, catalogEpisode, catalogActionNonce, loadError, selectedErrorAction,
                onEpisodePick, startPositionMs, countdown, errorCountdown, onBackToMenu, leavingScreen, onRandomToggle,
                randomMode, onAutoplayToggle, autoplay
            )
        )
    }

    // A skip button shows, and takes OK, only while no panel is open.
    val overlaysFree = currentEpisodeReady.value && !loadError.value && !ended.value &&
        !controlsPanelVisible.value && !descriptionVisible.value && !catalogVisible.value &&
        durationMs.longValue > INTRO_END_MS + CREDITS_LENGTH_MS
    // overlaysFree requires a duration above 50 s, so the intro and credits windows can never
    // overlap. For a 120_000 ms episode, the intro button shows below 30_000 ms.
    val skipIntroVisible = overlaysFree && positionMs.longValue < INTRO_END_MS
    // For a 120_000 ms episode, the credits button shows from 100_000 ms on, when 20_000 ms or
    // less remain.
    val skipCreditsVisible = overlaysFree && durationMs.longValue - positionMs.longValue <= CREDITS_LENGTH_MS

    // The Box holds focus and owns key handling. The handler is rebuilt on every recomposition, so
    // it sees the current skip visibility and parameter values.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(
                PlayerScreenKeyHandler(
                    skipIntroVisible, skipCreditsVisible, playerUiScope, descriptionScrollState, player, onProgressSave,
                    season, episode, onEpisodePick, ended, autoNextDismissed, onNextEpisode, playbackFinished,
                    currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible,
                    descriptionVisible, loadError, selectedErrorAction, startPositionMs, countdown, selectedControl,
                    selectedPanelRow, errorCountdown, isPlaying, onBackToMenu, leavingScreen, descriptionActionNonce,
                    catalogActionNonce, catalogRow, catalogSeason, catalogEpisode, lastControlAction, centerHintType,
                    centerHintText, centerHintNonce, onRandomToggle, randomMode, onAutoplayToggle, autoplay
                )
            )
    ) {
        // The factory runs once for this view, so the surface is bound to the remembered player
        // once.
        AndroidView(
            factory = { SurfaceView(it).also { surface -> player.setVideoSurfaceView(surface) } },
            modifier = Modifier.fillMaxSize()
        )

        // The loading text gives way to the error panel whenever both flags are up.
        if (loading.value && !loadError.value) {
            Text("Загрузка…", color = Color.White, fontSize = 22.sp, modifier = Modifier.align(Alignment.Center))
        }

        // Shown while a hint type is set; the fade effect clears it 1 s after the last showHint.
        centerHintType.value?.let { type ->
            Column(
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0xCC111827), RoundedCornerShape(24.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(hintIcon(type), contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
                Text(centerHintText.value, color = Color.White, fontSize = 18.sp)
            }
        }

        // The duration guard keeps both flags from being true together. If they were, the intro
        // branch would win.
        if (skipIntroVisible || skipCreditsVisible) {
            Box(Modifier.align(Alignment.BottomEnd).padding(48.dp)) {
                if (skipIntroVisible) {
                    // Seeks straight to INTRO_END_MS with no hint and no progress save.
                    SkipOverlayButton(Icons.Default.FastForward, "Пропустить заставку") { skipIntro(player) }
                } else {
                    SkipOverlayButton(Icons.Default.SkipNext, "Следующая серия") { goNext() }
                }
            }
        }

        if (controlsPanelVisible.value) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xE6080C14))
                    .padding(horizontal = 52.dp, vertical = 26.dp)
            ) {
                Text(epTitle(season, episode), color = Color.White, fontSize = 24.sp)
                Text(episodeLabel(season, episode), color = Color(0xFFFF8A2A), fontSize = 15.sp)
                Spacer(Modifier.height(14.dp))
                // For position 30_000 and duration 120_000 the bar fills 0.25. An unknown duration
                // of 0 gives 0 instead of dividing by zero.
                val fraction = if (durationMs.longValue > 0L) (positionMs.longValue.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(Color(0x44FFFFFF), RoundedCornerShape(5.dp))
                        .border(1.dp, if (selectedPanelRow.intValue == 0) Color.White else Color.Transparent, RoundedCornerShape(5.dp))
                ) {
                    Box(Modifier.fillMaxWidth(fraction).height(10.dp).background(Color(0xFFFF7A1A), RoundedCornerShape(5.dp)))
                }
                Text(
                    "${formatTime(positionMs.longValue)} / ${formatTime(durationMs.longValue)}",
                    color = Color(0xFFD1D5DB),
                    fontSize = 14.sp
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The order must match clickSelectedControl's indices 0..6 and the 0..6 clamp
                    // in remoteNavigateSideways. The Triple's third value lights up a toggle that
                    // is on.
                    val controls = listOf(
                        Triple(Icons.Default.Home, "Меню", false),
                        Triple(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying.value) "Пауза" else "Играть", false),
                        Triple(Icons.Default.Replay10, "−10 с", false),
                        Triple(Icons.Default.Forward10, "+10 с", false),
                        Triple(Icons.Default.SkipNext, "Дальше", false),
                        Triple(Icons.Default.Shuffle, "Случайно", randomMode),
                        Triple(Icons.Default.Autorenew, "Автопереход", autoplay),
                    )
                    // A pill is highlighted only while the button row is the selected row and its
                    // index is the selected control.
                    controls.forEachIndexed { index, (icon, label, active) ->
                        ControlPill(icon, label, selectedPanelRow.intValue == 1 && selectedControl.intValue == index, active)
                    }
                }
                // Describes remoteNavigateUp and remoteNavigateDown from the panel: Up from the
                // bar opens the description, Down from the buttons opens the catalog.
                Text("↑ описание · ↓ выбор серии", color = Color(0xFF6B7280), fontSize = 13.sp)
            }
        }

        if (descriptionVisible.value) {
            Box(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color(0xE6080C14))) {
                // Uses the shared scroll state that the Up/Down helpers scroll and reset.
                EpisodeDescriptionPanel(epTitle(season, episode), season, episode, description, descriptionScrollState)
            }
        }

        if (catalogVisible.value) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                // The highest season comes from CatalogRuntime's keys, with 1 when the catalog has
                // none.
                PlayerCatalogPanel(
                    imageLoader, catalogSeason.intValue, catalogEpisode.intValue, catalogRow.intValue,
                    CatalogRuntime.seasonKeys().maxOrNull() ?: 1, episodes, getEpisodeProgress, epTitle
                )
            }
        }

        // The pill order matches selectedErrorAction as remoteSelect reads it: 0 retry, 1 next,
        // anything else menu.
        if (loadError.value) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0xEE111827), RoundedCornerShape(28.dp))
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Не удалось загрузить серию", color = Color.White, fontSize = 26.sp)
                // Reads the countdown the retry effect ticks down, so the seconds update live.
                Text("Повтор через ${errorCountdown.intValue} с", color = Color(0xFF9CA3AF), fontSize = 16.sp)
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    ErrorActionPill(Icons.Default.Refresh, "Повторить", selectedErrorAction.intValue == 0)
                    ErrorActionPill(Icons.Default.SkipNext, "Следующая", selectedErrorAction.intValue == 1)
                    ErrorActionPill(Icons.AutoMirrored.Filled.ArrowBack, "В меню", selectedErrorAction.intValue == 2)
                }
            }
        }

        if (ended.value) {
            NextEpisodeCompactCard(
                imageLoader,
                nextSeason,
                nextEpisode,
                epTitle(nextSeason, nextEpisode),
                if (autoplay) countdown.intValue else AUTO_NEXT_SECONDS,
                AUTO_NEXT_SECONDS,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(48.dp)
                    .size(width = 460.dp, height = 240.dp)
            ) {
                // Clearing ended first cancels the countdown effect, so the card's own timer
                // cannot also call goNext.
                ended.value = false
                goNext()
            }
        }
    }
}

/**
 * Each on/off pair shares one icon; the hint text is what tells the two states apart.
 */
private fun hintIcon(type: HintType): ImageVector = when (type) {
    HintType.PLAY -> Icons.Default.PlayArrow
    HintType.PAUSE -> Icons.Default.Pause
    HintType.SEEK_BACK -> Icons.Default.Replay10
    HintType.SEEK_FORWARD -> Icons.Default.Forward10
    HintType.RANDOM_ON, HintType.RANDOM_OFF -> Icons.Default.Shuffle
    HintType.AUTO_ON, HintType.AUTO_OFF -> Icons.Default.Autorenew
    HintType.ERROR -> Icons.Default.ErrorOutline
}

/**
 * Sets the hint a center overlay shows and restarts its one-second fade.
 */
internal fun showHint(
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    type: HintType,
    text: String,
) {
    centerHintType.value = type
    centerHintText.value = text
    // The nonce is bumped last and always. The fade effect is keyed on it, so the same type and
    // text shown again still restarts the timer.
    centerHintNonce.intValue += 1
}

/**
 * The hint reports the state after the flip: PLAY when playback now wants to run, PAUSE otherwise.
 */
internal fun togglePlay(
    player: ExoPlayer,
    isPlaying: MutableState<Boolean>,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
) {
    if (flipPlay(player, isPlaying)) showHint(centerHintType, centerHintText, centerHintNonce, HintType.PLAY, "Воспроизведение")
    else showHint(centerHintType, centerHintText, centerHintNonce, HintType.PAUSE, "Пауза")
}

/** Pauses a player that is to play, plays one that is not; returns whether it now plays. */
internal fun flipPlay(player: ExoPlayer, isPlaying: MutableState<Boolean>): Boolean {
    // Decides on playWhenReady, not on actual playback, so a player still buffering with intent to
    // play counts as playing and gets paused.
    if (player.playWhenReady) player.pause() else player.play()
    // isPlaying mirrors the intent just set; loadCurrent later sets it false again on every load.
    isPlaying.value = player.playWhenReady
    return player.playWhenReady
}

// The target is kept inside the episode; an unknown duration bounds it below only.
internal fun seekWithin(player: ExoPlayer, offsetMs: Long) {
    // Seeks by an offset clamped into the episode. From 5_000 with -10_000 the target is 0; from
    // 115_000 with +10_000 on a 120_000 episode it is 120_000. Without a known duration only the
    // lower bound of 0 holds.
    val maxAllowed = player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
    player.seekTo((player.currentPosition + offsetMs).coerceIn(0L, maxAllowed))
}

/**
 * Seeks and shows a matching hint.
 */
internal fun seekBy(
    player: ExoPlayer,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    offsetMs: Long,
) {
    // The hint text uses whole seconds by integer division: -10_000 gives "−10 с". An offset of 0
    // counts as forward.
    seekWithin(player, offsetMs)
    showHint(
        centerHintType, centerHintText, centerHintNonce,
        if (offsetMs < 0L) HintType.SEEK_BACK else HintType.SEEK_FORWARD,
        "${if (offsetMs < 0L) "−" else "+"}${abs(offsetMs) / 1000} с"
    )
}

/**
 * An absolute seek to the end of the intro, wherever playback is.
 */
internal fun skipIntro(player: ExoPlayer) {
    player.seekTo(INTRO_END_MS)
}

/** Clears the screen's state for the episode that comes next and stops the current one. */
internal fun prepareEpisodeSwitch(
    ended: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    playbackFinished: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    player: ExoPlayer,
) {
    // Each overlay and end flag is cleared, so nothing from this episode shows over the next one.
    ended.value = false
    autoNextDismissed.value = false
    playbackFinished.value = false
    currentEpisodeReady.value = false
    // loading goes up at once, so the loading text covers the gap until the next episode's load
    // runs.
    loading.value = true
    // Position and duration go to 0, not to a resume point; the next loadCurrent seeds its own
    // start.
    positionMs.longValue = 0L
    durationMs.longValue = 0L
    controlsPanelVisible.value = false
    catalogVisible.value = false
    descriptionVisible.value = false
    // Playback stops here, before the caller's callback changes season or episode.
    player.stop()
}

/** Counts the episode as watched to its end and goes on to the next one. */
internal fun skipCredits(
    player: ExoPlayer,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int,
    onNextEpisode: () -> Unit,
    ended: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    playbackFinished: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
) {
    // With no known duration nothing is saved. For a 1_320_000 ms episode the save is (season,
    // episode, 1_320_000, 1_320_000), which marks it fully watched.
    val duration = player.duration.takeIf { it > 0L } ?: 0L
    if (duration > 0L) onProgressSave(season, episode, duration, duration)
    prepareEpisodeSwitch(
        ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
        controlsPanelVisible, catalogVisible, descriptionVisible, player
    )
    // Called only after the state is cleared and the player stopped.
    onNextEpisode()
}

/** (Re)loads season/episode from startPositionMs and plays it, with every overlay reset. */
internal fun loadCurrent(
    season: Int,
    episode: Int,
    player: ExoPlayer,
    startPositionMs: Long,
    ended: MutableState<Boolean>,
    countdown: MutableIntState,
    playbackFinished: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    selectedControl: MutableIntState,
    selectedPanelRow: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<Boolean>,
    errorCountdown: MutableIntState,
    selectedErrorAction: MutableIntState,
    isPlaying: MutableState<Boolean>,
) {
    // Every overlay, countdown and selection goes back to its start value, so a retry or a new
    // episode opens with no panel, card or error showing.
    ended.value = false
    countdown.intValue = AUTO_NEXT_SECONDS
    playbackFinished.value = false
    autoNextDismissed.value = false
    currentEpisodeReady.value = false
    positionMs.longValue = startPositionMs
    durationMs.longValue = 0L
    controlsPanelVisible.value = false
    catalogVisible.value = false
    descriptionVisible.value = false
    // The panel, when opened next, starts on play/pause in the button row.
    selectedControl.intValue = 1
    selectedPanelRow.intValue = 1
    loading.value = true
    loadError.value = false
    // The retry timer is re-armed for the next failure.
    errorCountdown.intValue = ERROR_RETRY_SECONDS
    selectedErrorAction.intValue = 0
    // Stays false until the player reports that it plays.
    isPlaying.value = false
    // The media item is set with its start position before prepare. Setting playWhenReady last
    // starts playback as soon as the player is ready.
    player.setMediaItem(MediaItem.fromUri(episodeMediaUrl(season, episode)), startPositionMs)
    player.prepare()
    player.playWhenReady = true
}

/** Leaves the player once: progress past the first 5 s is saved first. */
internal fun backToMenuSafe(
    onBackToMenu: () -> Unit,
    leavingScreen: MutableState<Boolean>,
    player: ExoPlayer,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int,
) {
    // Nothing in this function clears the flag, so after the first call every later call returns
    // at once.
    if (leavingScreen.value) return
    leavingScreen.value = true
    val position = player.currentPosition.coerceAtLeast(0L)
    // Positions of 5_000 ms or less are not saved, so a quick open-and-leave keeps the earlier
    // progress. With 3_000 nothing is written; with 60_000 the position and the known duration, or
    // 0, are saved.
    if (position > 5_000L) onProgressSave(season, episode, position, player.duration.takeIf { it > 0L } ?: 0L)
    // Paused before the menu callback, so audio does not go on behind the menu.
    player.pause()
    onBackToMenu()
}

/** Runs control selectedControl of the panel: 0 menu, 1 play/pause, 2 −10 s, 3 +10 s, 4 next, 5 random, 6 autoplay. */
internal fun clickSelectedControl(
    selectedControl: MutableIntState,
    player: ExoPlayer,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    isPlaying: MutableState<Boolean>,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int,
    onNextEpisode: () -> Unit,
    ended: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    playbackFinished: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    onRandomToggle: () -> Unit,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    autoplay: Boolean,
    onBackToMenu: () -> Unit,
    leavingScreen: MutableState<Boolean>,
) {
    // Runs only the index given; an index outside 0..6 does nothing.
    when (selectedControl.intValue) {
        0 -> backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
        1 -> togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
        2 -> seekBy(player, centerHintType, centerHintText, centerHintNonce, -10_000L)
        3 -> seekBy(player, centerHintType, centerHintText, centerHintNonce, 10_000L)
        4 -> skipCredits(
            player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished,
            currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible
        )
        // The hint is chosen from randomMode as passed in, before the toggle. With randomMode
        // false it shows RANDOM_ON and "После серии: случайно".
        5 -> {
            onRandomToggle()
            showHint(
                centerHintType, centerHintText, centerHintNonce,
                if (randomMode) HintType.RANDOM_OFF else HintType.RANDOM_ON,
                if (randomMode) "После серии: по порядку" else "После серии: случайно"
            )
        }
        // Likewise from autoplay's passed-in value: with autoplay true the hint reads "Автопереход
        // выключен".
        6 -> {
            onAutoplayToggle()
            showHint(
                centerHintType, centerHintText, centerHintNonce,
                if (autoplay) HintType.AUTO_OFF else HintType.AUTO_ON,
                if (autoplay) "Автопереход выключен" else "Автопереход включён"
            )
        }
    }
}

/**
 * Only the change matters: the bump restarts the panel's 6 s auto-hide effect.
 */
internal fun touchControls(lastControlAction: MutableIntState) {
    lastControlAction.intValue += 1
}

internal fun setPositionMs(positionMs: MutableLongState, value: Long) {
    positionMs.longValue = value
}

internal fun setControlsPanelVisible(controlsPanelVisible: MutableState<Boolean>, value: Boolean) {
    controlsPanelVisible.value = value
}

internal fun setSelectedPanelRow(selectedPanelRow: MutableIntState, value: Int) {
    selectedPanelRow.intValue = value
}

/**
 * coroutineScope returns only after every coroutine the scroll helper starts in it has finished.
 */
internal suspend fun ScrollState.scrollDescriptionDown() = coroutineScope {
    DescriptionScrollDown(this@scrollDescriptionDown).invoke(this)
}

internal suspend fun ScrollState.scrollDescriptionUp() = coroutineScope {
    DescriptionScrollUp(this@scrollDescriptionUp).invoke(this)
}

/**
 * Used before the description opens, so it starts at the top.
 */
internal suspend fun ScrollState.resetDescriptionScroll() = coroutineScope {
    DescriptionScrollReset(this@resetDescriptionScroll).invoke(this)
}

/** A phone's Up, as the remote's Up key would act. */
internal fun remoteNavigateUp(
    descriptionScrollState: ScrollState,
    playerUiScope: CoroutineScope,
    descriptionVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState,
    descriptionActionNonce: MutableIntState,
) {
    // Checks run from the topmost overlay down, and only the first matching branch acts.
    when {
        descriptionVisible.value -> {
            descriptionActionNonce.intValue += 1
            // Scrolls up while there is text above; at the top the next Up closes the description.
            if (descriptionScrollState.canScrollBackward) playerUiScope.launch { descriptionScrollState.scrollDescriptionUp() }
            else descriptionVisible.value = false
        }
        // From the catalog's episode row, Up moves to its season row and the catalog stays open.
        catalogVisible.value && catalogRow.intValue == 1 -> catalogRow.intValue = 0
        // From the panel's button row Up moves to the progress bar and restarts the hide timer.
        controlsPanelVisible.value && selectedPanelRow.intValue == 1 -> {
            selectedPanelRow.intValue = 0
            touchControls(lastControlAction)
        }
        controlsPanelVisible.value -> {
            // The scroll reset is launched, not awaited, so the panel can appear before the reset
            // finishes.
            playerUiScope.launch { descriptionScrollState.resetDescriptionScroll() }
            descriptionVisible.value = true
            // The controls panel and the catalog close as the description opens, so only one
            // overlay shows.
            controlsPanelVisible.value = false
            catalogVisible.value = false
            descriptionActionNonce.intValue += 1
        }
        // From the catalog's season row or bare playback: the panel's button row, control 1.
        else -> {
            catalogVisible.value = false
            controlsPanelVisible.value = true
            selectedPanelRow.intValue = 1
            selectedControl.intValue = 1
            touchControls(lastControlAction)
        }
    }
}

/** A phone's Down, as the remote's Down key would act. */
internal fun remoteNavigateDown(
    playerUiScope: CoroutineScope,
    season: Int,
    episode: Int,
    descriptionVisible: MutableState<Boolean>,
    descriptionScrollState: ScrollState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState,
) {
    // Down never closes the description; it only scrolls, and the description closes through Up at
    // the top, OK or Back.
    when {
        descriptionVisible.value -> playerUiScope.launch { descriptionScrollState.scrollDescriptionDown() }
        catalogVisible.value -> {
            // On the season row Down moves to episodes; on the episode row it stays, though the
            // nonce is bumped either way.
            catalogActionNonce.intValue += 1
            if (catalogRow.intValue == 0) catalogRow.intValue = 1
        }
        controlsPanelVisible.value && selectedPanelRow.intValue == 0 -> {
            selectedPanelRow.intValue = 1
            touchControls(lastControlAction)
        }
        // Down from the panel's button row opens the catalog on the season row, with the cursor on
        // the episode that plays.
        controlsPanelVisible.value -> {
            controlsPanelVisible.value = false
            catalogVisible.value = true
            catalogRow.intValue = 0
            catalogSeason.intValue = season
            catalogEpisode.intValue = episode
            catalogActionNonce.intValue += 1
        }
        else -> {
            controlsPanelVisible.value = true
            selectedPanelRow.intValue = 1
            selectedControl.intValue = 1
            touchControls(lastControlAction)
        }
    }
}

/**
 * Left, as direction -1.
 */
internal fun remoteNavigateLeft(
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    player: ExoPlayer,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState,
) = remoteNavigateSideways(
    -1, loadError, selectedErrorAction, catalogVisible, catalogRow, catalogSeason, catalogEpisode, catalogActionNonce,
    controlsPanelVisible, selectedPanelRow, player, centerHintType, centerHintText, centerHintNonce, selectedControl,
    lastControlAction
)

/**
 * Right, as direction +1.
 */
internal fun remoteNavigateRight(
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    player: ExoPlayer,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState,
) = remoteNavigateSideways(
    1, loadError, selectedErrorAction, catalogVisible, catalogRow, catalogSeason, catalogEpisode, catalogActionNonce,
    controlsPanelVisible, selectedPanelRow, player, centerHintType, centerHintText, centerHintNonce, selectedControl,
    lastControlAction
)

/** A phone's Left (direction -1) or Right (+1), as the remote's key would act. */
private fun remoteNavigateSideways(
    direction: Int,
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    catalogVisible: MutableState<Boolean>,
    catalogRow: MutableIntState,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    catalogActionNonce: MutableIntState,
    controlsPanelVisible: MutableState<Boolean>,
    selectedPanelRow: MutableIntState,
    player: ExoPlayer,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    selectedControl: MutableIntState,
    lastControlAction: MutableIntState,
) {
    // The error panel takes sideways moves first, then the catalog, then the controls panel; with
    // none showing, Left/Right seek.
    when {
        // Clamped, so Right on the last pill stays there: 2 + 1 gives 3, which becomes 2.
        loadError.value -> selectedErrorAction.intValue = (selectedErrorAction.intValue + direction).coerceIn(0, 2)
        catalogVisible.value -> {
            catalogActionNonce.intValue += 1
            if (catalogRow.intValue == 0) {
                // Season stepping is left to CatalogRuntime's previousSeason and nextSeason.
                catalogSeason.intValue = if (direction < 0) CatalogRuntime.previousSeason(catalogSeason.intValue)
                else CatalogRuntime.nextSeason(catalogSeason.intValue)
                val epList = CatalogRuntime.episodeNumbers(catalogSeason.intValue)
                // If the new season lacks the selected episode number, the cursor moves to its
                // first episode, or to 1 when the season lists none.
                if (catalogEpisode.intValue !in epList) catalogEpisode.intValue = epList.firstOrNull() ?: 1
            } else {
                val list = CatalogRuntime.episodeNumbers(catalogSeason.intValue)
                val index = list.indexOf(catalogEpisode.intValue)
                // Steps one place in the list and stops at either end. An episode not in the list
                // gives index -1, and then the cursor does not move.
                if (index >= 0) catalogEpisode.intValue = list[(index + direction).coerceIn(0, list.lastIndex)]
            }
        }
        controlsPanelVisible.value -> {
            touchControls(lastControlAction)
            // On the progress bar Left/Right seek by 10 s; on the button row they move the
            // selection, clamped to 0..6.
            if (selectedPanelRow.intValue == 0) seekBy(player, centerHintType, centerHintText, centerHintNonce, direction * 10_000L)
            else selectedControl.intValue = (selectedControl.intValue + direction).coerceIn(0, 6)
        }
        else -> seekBy(player, centerHintType, centerHintText, centerHintNonce, direction * 10_000L)
    }
}

/** A phone's Select, as the remote's OK key would act. */
internal fun remoteSelect(
    player: ExoPlayer,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int,
    onEpisodePick: (Int, Int) -> Unit,
    ended: MutableState<Boolean>,
    onNextEpisode: () -> Unit,
    autoNextDismissed: MutableState<Boolean>,
    playbackFinished: MutableState<Boolean>,
    currentEpisodeReady: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsPanelVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    loadError: MutableState<Boolean>,
    selectedErrorAction: MutableIntState,
    startPositionMs: Long,
    countdown: MutableIntState,
    selectedControl: MutableIntState,
    selectedPanelRow: MutableIntState,
    errorCountdown: MutableIntState,
    isPlaying: MutableState<Boolean>,
    onBackToMenu: () -> Unit,
    leavingScreen: MutableState<Boolean>,
    catalogSeason: MutableIntState,
    catalogEpisode: MutableIntState,
    centerHintType: MutableState<HintType?>,
    centerHintText: MutableState<String>,
    centerHintNonce: MutableIntState,
    onRandomToggle: () -> Unit,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    autoplay: Boolean,
) {
    // Shared by the card and the error panel's Next pill: saves full progress and moves on through
    // skipCredits.
    val next = {
        skipCredits(
            player, onProgressSave, season, episode, onNextEpisode, ended, autoNextDismissed, playbackFinished,
            currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible
        )
    }
    when {
        // The card takes OK before anything else, even with a panel open under it.
        ended.value -> {
            ended.value = false
            next()
        }
        // The retry pill reloads at once, without waiting for the countdown.
        loadError.value -> when (selectedErrorAction.intValue) {
            0 -> loadCurrent(
                season, episode, player, startPositionMs, ended, countdown, playbackFinished, autoNextDismissed,
                currentEpisodeReady, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible,
                selectedControl, selectedPanelRow, loading, loadError, errorCountdown, selectedErrorAction, isPlaying
            )
            1 -> next()
            else -> backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
        }
        descriptionVisible.value -> descriptionVisible.value = false
        // OK in the catalog opens the selected episode, even when it is the one already playing.
        catalogVisible.value -> {
            val targetSeason = catalogSeason.intValue
            val targetEpisode = catalogEpisode.intValue
            // The position is read before prepareEpisodeSwitch stops the player. It is saved for
            // the episode that plays, under the same 5 s rule as leaving.
            val currentPos = player.currentPosition.coerceAtLeast(0L)
            if (currentPos > 5_000L) onProgressSave(season, episode, currentPos, player.duration.takeIf { it > 0L } ?: 0L)
            prepareEpisodeSwitch(
                ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs,
                controlsPanelVisible, catalogVisible, descriptionVisible, player
            )
            onEpisodePick(targetSeason, targetEpisode)
        }
        // Only the button row clicks a control. With the progress bar selected, OK falls through
        // and toggles play.
        controlsPanelVisible.value && selectedPanelRow.intValue == 1 -> clickSelectedControl(
            selectedControl, player, centerHintType, centerHintText, centerHintNonce, isPlaying, onProgressSave, season,
            episode, onNextEpisode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs,
            durationMs, controlsPanelVisible, catalogVisible, descriptionVisible, onRandomToggle, randomMode,
            onAutoplayToggle, autoplay, onBackToMenu, leavingScreen
        )
        else -> togglePlay(player, isPlaying, centerHintType, centerHintText, centerHintNonce)
    }
}

/** A phone's Back, as the remote's Back key would act. */
internal fun remoteBack(
    ended: MutableState<Boolean>,
    autoNextDismissed: MutableState<Boolean>,
    descriptionVisible: MutableState<Boolean>,
    catalogVisible: MutableState<Boolean>,
    controlsPanelVisible: MutableState<Boolean>,
    onBackToMenu: () -> Unit,
    leavingScreen: MutableState<Boolean>,
    player: ExoPlayer,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    season: Int,
    episode: Int,
) {
    // Back closes the topmost overlay first and leaves the player only when none of these is open.
    // With just the error panel showing, Back leaves for the menu.
    when {
        ended.value -> {
            ended.value = false
            // Marks the card dismissed, so the end-of-playback effect does not raise it again for
            // this episode.
            autoNextDismissed.value = true
        }
        descriptionVisible.value -> descriptionVisible.value = false
        catalogVisible.value -> catalogVisible.value = false
        controlsPanelVisible.value -> controlsPanelVisible.value = false
        else -> backToMenuSafe(onBackToMenu, leavingScreen, player, onProgressSave, season, episode)
    }
}
