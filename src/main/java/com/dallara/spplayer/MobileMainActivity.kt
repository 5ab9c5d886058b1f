/*
 * Runs the phone side of the player: a catalog menu, a full-screen local player, and a remote for
 * a paired TV. MobileApp holds the shared state (catalog snapshot, current screen, season and
 * episode, stored progress, autoplay and random flags) and picks one screen from it on each
 * composition. Picking an episode goes through one lambda: it plays locally, or is sent as a
 * command to the connected TV, which is polled for its player state every two seconds. The player
 * screen owns one ExoPlayer; a listener and several keyed effects write into shared state holders
 * that drive loading, end-of-episode advance and control auto-hide. The pairing sheet runs
 * discovery while it is open and pairs by typed code or QR scan.
 */
package com.dallara.spplayer

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.ImageLoader
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The phone app's start: the catalog and a touch player, and the TV's remote once paired.
 */
class MobileMainActivity : ComponentActivity() {
    /**
     * The remote runtime is initialized as a phone client before setContent, so it is set up
     * before MobileApp first collects its client state flow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteControlRuntime.initialize(this, isTv = false)
        setContent { MobileApp() }
    }
}

/**
 * Root composable. Until the catalog snapshot loads it shows the loading screen; after that the
 * screen field selects the player, the remote or the menu, with the menu as the fallback for any
 * other value.
 */
@Composable
internal fun MobileApp() {
    val context = LocalContext.current
    // Legacy progress is migrated before anything below reads it.
    val prefs = remember { context.getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE).also(::migrateLegacySpecialsProgress) }
    // Remembered so every screen shares one image loader instead of building a new one on each
    // recomposition.
    val imageLoader = remember { createImageLoader(context) }
    val scope = rememberCoroutineScope()
    // Null until the LaunchedEffect below fills it. Null is what keeps the loading screen up.
    var snapshot by remember { mutableStateOf<CatalogSnapshot?>(null) }
    var screen by remember { mutableStateOf(MobileScreen.MENU) }
    // Season and episode are read only by the local player. When a TV is connected, they stay
    // unchanged and the choice goes to the TV.
    var season by remember { mutableIntStateOf(1) }
    var episode by remember { mutableIntStateOf(1) }
    // A counter rather than a flag. Bumping it changes a key of the player's load effect, so the
    // same season and episode load again.
    var replay by remember { mutableIntStateOf(0) }
    // Kept as MutableState objects, not delegates, because saveWatchProgress and
    // clearWatchProgress receive the holders and write new values into them.
    val watchProgressState = remember { mutableStateOf(loadWatchProgress(prefs)) }
    val recentEpisodesState = remember { mutableStateOf(loadRecentEpisodes(prefs)) }
    // Initial values come from preferences, defaulting to autoplay on and random off. The toggles
    // below write each change back.
    var autoplay by remember { mutableStateOf(prefs.getBoolean("autoplay", true)) }
    var randomMode by remember { mutableStateOf(prefs.getBoolean("randomMode", false)) }
    // Shared with the remote screen. exceptionOrNull gives null on success, so each successful
    // command clears the previous message.
    val remoteError = remember { mutableStateOf<String?>(null) }
    val clientState by RemoteControlRuntime.mobileClientState.collectAsState()
    // Only the Connected state counts. A Remembered TV that is not connected leaves episodes
    // playing on the phone.
    val tvConnected = clientState is RemoteClientState.Connected
    var tvPlayerState by remember { mutableStateOf(RemotePlayerState()) }
    val recentEpisodes = recentEpisodesState.value

    // Keyed on Unit, so the catalog is loaded once while MobileApp stays in composition.
    LaunchedEffect(Unit) { snapshot = loadCatalogSnapshot(prefs) }

    // While a TV is connected its player state is read every two seconds.
    LaunchedEffect(tvConnected) {
        // tvConnected is the captured key and never changes inside this block, so the loop ends
        // only when the effect is cancelled. When the flag turns false, the new run skips the loop
        // and resets the state. A failed read is ignored and keeps the last state.
        while (tvConnected) {
            RemoteControlRuntime.getPlayerState().onSuccess { tvPlayerState = it }
            delay(2_000)
        }
        tvPlayerState = RemotePlayerState()
    }

    // Reads the current snapshot at call time, so titles appear once the catalog has loaded.
    val epTitle = { s: Int, e: Int -> episodeTitle(snapshot, s, e) }
    // An episode plays here, or on the TV while one is connected, with this phone's progress for it.
    val openEpisode: (Int, Int) -> Unit = { s, e ->
        if (tvConnected) {
            // With no saved entry for the pair, position, duration and updatedAt are all sent as
            // 0.
            val saved = recentEpisodes.firstOrNull { it.season == s && it.episode == e }
            // The screen switches before the command completes. A failure shows up later on the
            // remote screen through remoteError.
            screen = MobileScreen.REMOTE
            scope.launch {
                // Runs in the composition's scope, so leaving MobileApp cancels a command still in
                // flight.
                remoteError.value = RemoteControlRuntime.sendCommand(
                    RemoteCommand.OpenEpisode(s, e, saved?.positionMs ?: 0L, saved?.durationMs ?: 0L, saved?.updatedAt ?: 0L)
                ).exceptionOrNull()?.message
            }
        } else {
            // Setting season and episode changes the player's effect keys, which loads the new
            // episode.
            season = s
            episode = e
            screen = MobileScreen.PLAYER
        }
    }
    // The flag is flipped first and the new value is persisted. apply() writes in the background.
    val onAutoplayToggle = {
        autoplay = !autoplay
        prefs.edit().putBoolean("autoplay", autoplay).apply()
    }
    val onRandomToggle = {
        randomMode = !randomMode
        prefs.edit().putBoolean("randomMode", randomMode).apply()
    }

    // The catalog is copied to a local val so the null check below smart-casts it for the branches
    // that follow.
    Box(Modifier.fillMaxSize().background(Color(0xFF05070B))) {
        val catalog = snapshot
        when {
            catalog == null -> AppLoadingScreen()
            screen == MobileScreen.PLAYER -> {
                // Remembered per season, episode and randomMode, so followingEpisode runs once for
                // each combination, not on every recomposition. onNextEpisode reuses that stored
                // pair.
                val next = remember(season, episode, randomMode) { followingEpisode(season, episode, randomMode) }
                MobilePlayerScreen(
                    imageLoader = imageLoader,
                    season = season,
                    episode = episode,
                    startPositionMs = resumePositionMs(recentEpisodes, season, episode),
                    replay = replay,
                    description = catalog.descriptions[season]?.get(episode).orEmpty(),
                    autoplay = autoplay,
                    randomMode = randomMode,
                    onAutoplayToggle = onAutoplayToggle,
                    onRandomToggle = onRandomToggle,
                    onProgressSave = { s, e, p, d -> saveWatchProgress(prefs, watchProgressState, recentEpisodesState, s, e, p, d) },
                    onNextEpisode = {
                        // Random mode may draw the episode that plays: it plays again.
                        if (!randomMode && next == season to episode) screen = MobileScreen.MENU
                        else {
                            // Example: in random mode the drawn next pair is (2, 5) while (2, 5)
                            // is playing. Season and episode stay the same, but replay goes from 0
                            // to 1, which restarts the player's load effect.
                            if (next == season to episode) replay += 1
                            season = next.first
                            episode = next.second
                        }
                    },
                    onBack = { screen = MobileScreen.MENU },
                    epTitle = epTitle
                )
            }
            // Reached only by opening the remote explicitly or by picking an episode while a TV is
            // connected.
            screen == MobileScreen.REMOTE -> MobileRemoteScreen(
                imageLoader = imageLoader,
                tvPlayerState = tvPlayerState,
                epTitle = epTitle,
                remoteError = remoteError,
                onBack = { screen = MobileScreen.MENU }
            )
            else -> MobileMenuScreen(
                imageLoader = imageLoader,
                tvConnected = tvConnected,
                tvPlayerState = tvPlayerState,
                watchProgress = watchProgressState.value,
                recentEpisodes = recentEpisodes,
                autoplay = autoplay,
                randomMode = randomMode,
                onAutoplayToggle = onAutoplayToggle,
                onRandomToggle = onRandomToggle,
                onClearProgress = { clearWatchProgress(prefs, watchProgressState, recentEpisodesState) },
                onOpenTvRemote = { screen = MobileScreen.REMOTE },
                onEpisodeSelect = openEpisode,
                epTitle = epTitle
            )
        }
    }
}

/**
 * Episode list with a header, an optional TV now-playing card and a continue card, then a heading
 * and rows for each season. Sheets are composed after the list, so they are drawn on top of it.
 */
@Composable
internal fun MobileMenuScreen(
    imageLoader: ImageLoader,
    tvConnected: Boolean,
    tvPlayerState: RemotePlayerState,
    watchProgress: WatchProgress,
    recentEpisodes: List<RecentEpisode>,
    autoplay: Boolean,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onClearProgress: () -> Unit,
    onOpenTvRemote: () -> Unit,
    onEpisodeSelect: (Int, Int) -> Unit,
    epTitle: (Int, Int) -> String,
) {
    // These sheet flags live only in the menu's composition, so each one starts closed whenever
    // the menu is shown again.
    val recentVisible = remember { mutableStateOf(false) }
    val settingsVisible = remember { mutableStateOf(false) }
    val pairingVisible = remember { mutableStateOf(false) }
    // The TV button opens the remote while a TV is connected, and the pairing sheet otherwise.
    val openTv = { if (tvConnected) onOpenTvRemote() else pairingVisible.value = true }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header gets the sheet flags directly and sets them to open the recent or settings
        // sheet.
        item { MobileMenuHeader(tvConnected, openTv, recentVisible, settingsVisible).run { invoke() } }
        // Shown only while the TV is connected and reports active playback.
        if (tvConnected && tvPlayerState.isActive) {
            item { MobileTvNowPlayingItem(imageLoader, tvPlayerState, epTitle, onOpenTvRemote).run { invoke() } }
        }
        // Example: a stored position of 4,000 ms hides the continue card, and 6,000 ms shows it.
        if (watchProgress.positionMs > 5_000L) {
            item {
                // Goes through onEpisodeSelect, so continuing plays on the TV when one is
                // connected.
                MobileContinueItem(imageLoader, watchProgress, epTitle) {
                    onEpisodeSelect(watchProgress.season, watchProgress.episode)
                }.run { invoke() }
            }
        }
        // Seasons and episode numbers come from CatalogRuntime, not from the snapshot. Each season
        // adds one heading item and then one item per episode.
        CatalogRuntime.seasonKeys().forEach { season ->
            item {
                Text(
                    "${seasonTitle(season)} · ${CatalogRuntime.seasonSubtitle(season)}",
                    color = Color.White,
                    fontSize = 20.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
            items(CatalogRuntime.episodeNumbers(season)) { episode ->
                MobileEpisodeRow(imageLoader, season, episode, epTitle(season, episode), episodeProgress(recentEpisodes, season, episode)) {
                    onEpisodeSelect(season, episode)
                }
            }
        }
    }

    if (recentVisible.value) {
        // Lists the recent entries in their stored order. Each row replaces the default label with
        // the position where playback stopped.
        MobileSheet("Недавно просмотренное", onDismiss = { recentVisible.value = false }) {
            if (recentEpisodes.isEmpty()) Text("История пока пуста.", color = Color(0xFFCBCBD5))
            recentEpisodes.forEach { item ->
                MobileEpisodeRow(imageLoader, item.season, item.episode, epTitle(item.season, item.episode), episodeProgress(recentEpisodes, item.season, item.episode), "Остановился на ${formatTime(item.positionMs)}") {
                    // The sheet is closed before the episode opens, so it is not left over the
                    // menu.
                    recentVisible.value = false
                    onEpisodeSelect(item.season, item.episode)
                }
            }
        }
    }
    if (settingsVisible.value) {
        // The settings sheet gets the same toggle callbacks as the player, so both stay in step
        // through MobileApp's state.
        MobileSettingsSheet(autoplay, randomMode, onAutoplayToggle, onRandomToggle, onClearProgress) { settingsVisible.value = false }
    }
    if (pairingVisible.value) {
        // On Remote, the pairing sheet closes first and then the remote screen opens.
        MobileTvPairingSheet(onRemote = { pairingVisible.value = false; onOpenTvRemote() }) { pairingVisible.value = false }
    }
}

/**
 * A tappable row: a 16:9 cover, the title, a detail line (the episode label by default) and an
 * optional progress bar.
 */
@Composable
private fun MobileEpisodeRow(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    title: String,
    progress: Float,
    detail: String = episodeLabel(season, episode),
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF151C2A), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        coil.compose.AsyncImage(
            model = CatalogRuntime.episodeCoverUrl(season, episode),
            contentDescription = null,
            imageLoader = imageLoader,
            modifier = Modifier.size(width = 96.dp, height = 54.dp).background(Color.Black, RoundedCornerShape(10.dp))
        )
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp)
            Text(detail, color = Color(0xFF9CA3AF), fontSize = 12.sp)
            // Progress is used as a width fraction. For example, 0.5 fills half the text column.
            // Zero or less draws no bar.
            if (progress > 0f) {
                Box(Modifier.padding(top = 4.dp).fillMaxWidth(progress).height(3.dp).background(Color(0xFFFF7A1A)))
            }
        }
    }
}

/** A sheet over the lower part of the screen; Back or a tap above it closes it. */
@Composable
private fun MobileSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While the sheet is composed, its BackHandler is the latest one registered, so Back closes
    // the sheet before any handler composed earlier.
    BackHandler(onBack = onDismiss)
    // The dim scrim fills the screen and handles taps by dismissing. The content is aligned to the
    // bottom.
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        // The content scrolls, so long lists such as the recent history fit on short screens.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF111827), RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .clickable(enabled = false) {}
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                Text(title, color = Color.White, fontSize = 20.sp)
                content()
            }
        )
    }
}

/**
 * Settings: the two playback toggles, clearing progress, and an update check whose status text
 * appears under the buttons.
 */
@Composable
internal fun MobileSettingsSheet(
    autoplay: Boolean,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onClearProgress: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty or blank status hides the status line. UpdateCheck writes its progress and result
    // here.
    val updateStatus = remember { mutableStateOf("") }
    MobileSheet("Настройки", onDismiss) {
        MobileActionButton(Icons.Default.Autorenew, if (autoplay) "Автопереход: вкл" else "Автопереход: выкл", Modifier.fillMaxWidth(), autoplay, onAutoplayToggle)
        MobileActionButton(Icons.Default.Shuffle, if (randomMode) "После серии: случайная" else "После серии: по порядку", Modifier.fillMaxWidth(), randomMode, onRandomToggle)
        // Clearing calls straight into MobileApp and leaves the sheet open.
        MobileActionButton(Icons.Default.Delete, "Сбросить прогресс", Modifier.fillMaxWidth(), onClick = onClearProgress)
        MobileActionButton(Icons.Default.SystemUpdate, "Проверить обновления", Modifier.fillMaxWidth()) {
            // The check runs in this sheet's composition scope, so closing the sheet cancels a
            // check still running.
            scope.launch { UpdateCheck(context, updateStatus).invoke(this) }
        }
        if (updateStatus.value.isNotBlank()) Text(updateStatus.value, color = Color(0xFFD1D5DB), fontSize = 14.sp)
    }
}

/**
 * TV pairing sheet. What it offers depends on the client state: remote and disconnect when
 * connected, reconnect or forget when a TV is remembered, and code or QR pairing otherwise.
 */
@Composable
internal fun MobileTvPairingSheet(onRemote: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state by RemoteControlRuntime.mobileClientState.collectAsState()
    val tvs by RemoteControlRuntime.discoveredTvs.collectAsState()
    // True while a pairing or reconnect attempt runs. It disables those buttons so a second
    // attempt can't start at the same time.
    val pairingInProgress = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val context = LocalContext.current
    // The callback ignores which permissions were granted and always starts a reconnect attempt.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        scope.launch { ReconnectAfterPermission().invoke(this) }
    }
    // A cancelled scan returns null contents and is ignored.
    val qrScanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents ->
            scope.launch { PairByQrCode(contents, pairingInProgress, errorText).invoke(this) }
        }
    }

    // Discovery runs while the sheet is open; the permission it needs is asked for first.
    DisposableEffect(Unit) {
        // The permission request is launched only when the permissions are missing. Discovery
        // starts either way, without waiting for the answer.
        if (!RemotePermissions.isGranted(context)) permissionLauncher.launch(RemotePermissions.requiredPermissions())
        RemoteControlRuntime.startDiscovery()
        StopDiscoveryOnDispose()
    }

    MobileSheet("Телевизор", onDismiss) {
        // state is a delegated property, which can't be smart-cast, so it is copied to a local for
        // the typed branches below.
        val current = state
        Text(
            when (current) {
                RemoteClientState.Idle -> "Телевизор не подключён"
                RemoteClientState.Discovering -> "Ищем телевизор в сети…"
                RemoteClientState.Connecting -> "Подключаемся…"
                is RemoteClientState.Connected -> "Подключено: ${current.tv.tvName}"
                is RemoteClientState.Remembered -> "Сохранён: ${current.tv.tvName}"
                is RemoteClientState.Error -> current.message
            },
            color = Color(0xFFFF8A2A),
            fontSize = 15.sp
        )
        // The else branch covers Idle, Discovering, Connecting and Error, and shows the pairing
        // controls in all four cases.
        when (current) {
            is RemoteClientState.Connected -> {
                MobileActionButton(Icons.Default.Tv, "Пульт", Modifier.fillMaxWidth(), true, onRemote)
                MobileActionButton(Icons.Default.LinkOff, "Отключиться", Modifier.fillMaxWidth()) {
                    scope.launch { DisconnectTv().invoke(this) }
                }
                MobileActionButton(Icons.Default.Delete, "Забыть телевизор", Modifier.fillMaxWidth()) {
                    scope.launch { ForgetConnectedTv().invoke(this) }
                }
            }
            is RemoteClientState.Remembered -> {
                // Reconnecting to a remembered TV shares the in-progress flag and error text with
                // code and QR pairing.
                Button(onClick = {
                    scope.launch { ReconnectTv(pairingInProgress, errorText).invoke(this) }
                }, enabled = !pairingInProgress.value, modifier = Modifier.fillMaxWidth()) {
                    ReconnectButtonContent(pairingInProgress).invoke(this)
                }
                MobileActionButton(Icons.Default.Delete, "Забыть телевизор", Modifier.fillMaxWidth()) {
                    scope.launch { ForgetRememberedTv().invoke(this) }
                }
            }
            else -> {
                // Discovered TVs are listed as plain text. Pairing still needs the code or a QR
                // scan.
                tvs.forEach { tv -> Text("Найден: ${tv.tvName}", color = Color.White, fontSize = 14.sp) }
                // Input is cut down to digits and at most six characters. For example, pasting
                // "12a3456789" leaves "123456".
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                    label = { Text("Код с экрана ТВ") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
                // The current code is passed as its state holder, so PairByCode reads whatever was
                // typed when it runs.
                Button(onClick = {
                    scope.launch { PairByCode(pairingInProgress, errorText, code).invoke(this) }
                }, enabled = !pairingInProgress.value, modifier = Modifier.fillMaxWidth()) {
                    PairButtonContent(pairingInProgress).invoke(this)
                }
                MobileActionButton(Icons.Default.QrCodeScanner, "Сканировать QR-код", Modifier.fillMaxWidth()) {
                    // The scanner opens with the beep turned off. Its result comes back to the
                    // qrScanner callback above.
                    qrScanner.launch(ScanOptions().setPrompt("Наведите камеру на QR-код телевизора").setBeepEnabled(false))
                }
            }
        }
        // Shown under every branch, so a pairing error stays visible after the state changes.
        errorText.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
    }
}

/**
 * Local full-screen player. One ExoPlayer lives as long as this screen, and a listener and several
 * keyed effects update the remembered state holders that the UI reads.
 */
@Composable
internal fun MobilePlayerScreen(
    imageLoader: ImageLoader,
    season: Int,
    episode: Int,
    startPositionMs: Long,
    /** Changes when the episode that plays is opened again, to load it again. */
    replay: Int,
    description: String,
    autoplay: Boolean,
    randomMode: Boolean,
    onAutoplayToggle: () -> Unit,
    onRandomToggle: () -> Unit,
    onProgressSave: (Int, Int, Long, Long) -> Unit,
    onNextEpisode: () -> Unit,
    onBack: () -> Unit,
    epTitle: (Int, Int) -> String,
) {
    val context = LocalContext.current
    // Remembered with no key, so the same player is kept across episode changes. Each episode is
    // loaded into it with setMediaItem.
    val player = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf(false) }
    val currentEpisodeReady = remember { mutableStateOf(false) }
    // Starts at the resume position, so the controls show it before the poll below takes over.
    val positionMs = remember { mutableLongStateOf(startPositionMs) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val playbackFinished = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val autoNextDismissed = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val infoVisible = remember { mutableStateOf(false) }
    val centerHintIcon = remember { mutableStateOf<ImageVector?>(null) }
    val centerHint = remember { mutableStateOf<String?>(null) }
    val centerHintNonce = remember { mutableIntStateOf(0) }
    // The listener gets the state holders themselves and writes player events into them.
    val listener = remember {
        MobilePlayerStateListener(
            player, isPlaying, loading, loadError, currentEpisodeReady, positionMs, durationMs, playbackFinished,
            controlsVisible, centerHintIcon, centerHint, centerHintNonce
        )
    }

    // Full screen in landscape while the player shows.
    DisposableEffect(Unit) {
        // When the context is not an Activity, nothing is changed here.
        val activity = context as? Activity
        activity?.window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
            // The display-cutout mode needs API 28 (P) or later, and is skipped on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val attrs = window.attributes
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = attrs
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // The value returned here is the effect's dispose result, which is built from the same
        // activity.
        MobilePlayerSystemBarsRestore(activity)
    }
    // Keyed on the player, so the listener is added once for the player's lifetime.
    DisposableEffect(player) {
        player.addListener(listener)
        MobilePlayerReleaseOnDispose(this, player, listener)
    }
    // Each change of season, episode or replay cancels the previous run and its polling loop, then
    // loads again. The flags are reset before loading so the previous episode's end or error state
    // does not carry over.
    LaunchedEffect(season, episode, replay) {
        ended.value = false
        playbackFinished.value = false
        loadError.value = false
        loading.value = true
        // The second argument is the start position in milliseconds. It is the value passed in for
        // this composition.
        player.setMediaItem(MediaItem.fromUri(episodeMediaUrl(season, episode)), startPositionMs)
        player.prepare()
        player.playWhenReady = true
        while (true) {
            // The position is read only once currentEpisodeReady is true, so until then it keeps
            // its start value. Negative readings are clamped to 0.
            if (currentEpisodeReady.value) positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            delay(500)
        }
    }
    // Bundles the player and the state holders for goNext. The end-of-playback effect below uses
    // it.
    val next = {
        goNext(onNextEpisode, player, onProgressSave, season, episode, ended, autoNextDismissed, playbackFinished, currentEpisodeReady, loading, positionMs, durationMs)
    }
    // At the end the next episode follows when autoplay is on; otherwise the controls wait for a tap.
    LaunchedEffect(playbackFinished.value) {
        // This effect also runs when the flag drops back to false, and it returns without doing
        // anything in that case.
        if (!playbackFinished.value) return@LaunchedEffect
        ended.value = true
        if (autoplay && !autoNextDismissed.value) next() else controlsVisible.value = true
    }
    // Example: controls shown during playback hide 4 s later. A new hint bumps the nonce and
    // restarts that 4 s wait. While paused, they stay visible.
    LaunchedEffect(controlsVisible.value, centerHintNonce.intValue) {
        if (controlsVisible.value && isPlaying.value) {
            delay(4_000)
            controlsVisible.value = false
        }
    }
    // Clears the hint 900 ms after the most recent nonce change. Hints that come quickly one after
    // another each restart the wait.
    LaunchedEffect(centerHintNonce.intValue) {
        delay(900)
        centerHintIcon.value = null
        centerHint.value = null
    }
    // Progress is saved only past 5 s. An unknown or negative duration is stored as 0. For
    // example, leaving at 3,000 ms saves nothing.
    val leave = {
        val position = player.currentPosition.coerceAtLeast(0L)
        if (position > 5_000L) onProgressSave(season, episode, position, player.duration.takeIf { it > 0L } ?: 0L)
        onBack()
    }
    // Back closes the description panel first, and only leaves the player when the panel is
    // closed.
    BackHandler {
        if (infoVisible.value) infoVisible.value = false else leave()
    }

    // Any tap that reaches the background toggles the top and bottom bars.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable { controlsVisible.value = !controlsVisible.value }) {
        // The factory runs once, so the player is attached to the surface once.
        AndroidView(
            factory = { SurfaceView(it).also { surface -> player.setVideoSurfaceView(surface) } },
            modifier = Modifier.fillMaxSize()
        )
        // The loading text is hidden when there is an error, so only one message shows at the
        // centre.
        if (loading.value && !loadError.value) Text("Загрузка…", color = Color.White, modifier = Modifier.align(Alignment.Center))
        if (loadError.value) Text("Не удалось загрузить серию", color = Color(0xFFFF6B6B), modifier = Modifier.align(Alignment.Center))
        // The hint shows while an icon is set. Its text falls back to empty.
        centerHintIcon.value?.let { icon ->
            Column(Modifier.align(Alignment.Center).background(Color(0xCC111827), RoundedCornerShape(20.dp)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(40.dp))
                Text(centerHint.value.orEmpty(), color = Color.White)
            }
        }
        AnimatedVisibility(controlsVisible.value, modifier = Modifier.align(Alignment.TopStart)) {
            Row(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White, modifier = Modifier.clickable { leave() })
                Column(Modifier.padding(start = 12.dp)) {
                    Text(epTitle(season, episode), color = Color.White, fontSize = 17.sp)
                    Text(episodeLabel(season, episode), color = Color(0xFFFF8A2A), fontSize = 12.sp)
                }
            }
        }
        // The controls get the same state holders as goNext, so skipping from the controls resets
        // the same flags as an automatic advance.
        AnimatedVisibility(controlsVisible.value, modifier = Modifier.align(Alignment.BottomCenter).background(Color(0x99000000))) {
            MobilePlayerControls(
                player, positionMs, durationMs, controlsVisible, onProgressSave, season, episode, onNextEpisode,
                centerHintIcon, centerHint, centerHintNonce, isPlaying, ended, autoNextDismissed, playbackFinished,
                currentEpisodeReady, loading, randomMode, onRandomToggle, autoplay, onAutoplayToggle, infoVisible
            ).invoke(this)
        }
        // The description covers the whole player, and a tap anywhere on it closes it.
        if (infoVisible.value) {
            Box(Modifier.fillMaxSize().background(Color(0xE6080C14)).clickable { infoVisible.value = false }) {
                EpisodeDescriptionPanel(epTitle(season, episode), season, episode, description, rememberScrollState())
            }
        }
    }
}

/** The TV's remote: what it plays, and a button for each command it takes. */
@Composable
internal fun MobileRemoteScreen(
    imageLoader: ImageLoader,
    tvPlayerState: RemotePlayerState,
    epTitle: (Int, Int) -> String,
    remoteError: MutableState<String?>,
    onBack: () -> Unit,
) {
    // Each command runs in this screen's scope. Its failure message, or null on success, goes into
    // the shared remoteError.
    val scope = rememberCoroutineScope()
    var pairingVisible by remember { mutableStateOf(false) }
    // The trailing Unit makes the lambda's type (RemoteCommand) -> Unit instead of returning the
    // launched Job.
    val send = { command: RemoteCommand ->
        scope.launch { remoteError.value = RemoteControlRuntime.sendCommand(command).exceptionOrNull()?.message }
        Unit
    }
    // Composed before the optional pairing sheet, so while the sheet is open its own handler takes
    // Back first.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, false, onBack)
            Text("Пульт", color = Color.White, fontSize = 24.sp, modifier = Modifier.padding(start = 12.dp).weight(1f))
            // Opens the pairing sheet over the remote, for example to disconnect or forget the TV.
            CircleIconButton(Icons.Default.Tv, true) { pairingVisible = true }
        }
        if (tvPlayerState.isActive) {
            // The now-playing card does nothing when tapped here.
            TvNowPlayingCard(imageLoader, tvPlayerState, epTitle(tvPlayerState.season, tvPlayerState.episode)) {}
            // The bar shows the last polled TV position. A seek sends the value the bar reports to
            // the TV.
            MobilePlayerProgressBar(tvPlayerState.positionMs, tvPlayerState.durationMs) { send(RemoteCommand.SeekTo(it)) }
        } else {
            Text("На телевизоре ничего не играет", color = Color(0xFF9CA3AF))
        }
        PlayerRoundButton(Icons.Default.KeyboardArrowUp, "Вверх") { send(RemoteCommand.NavigateUp) }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            PlayerRoundButton(Icons.Default.KeyboardArrowLeft, "Влево") { send(RemoteCommand.NavigateLeft) }
            PlayerRoundButton(Icons.Default.Check, "OK", primary = true) { send(RemoteCommand.Select) }
            PlayerRoundButton(Icons.Default.KeyboardArrowRight, "Вправо") { send(RemoteCommand.NavigateRight) }
        }
        PlayerRoundButton(Icons.Default.KeyboardArrowDown, "Вниз") { send(RemoteCommand.NavigateDown) }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PlayerRoundButton(Icons.AutoMirrored.Filled.ArrowBack, "Назад") { send(RemoteCommand.Back) }
            // Relative seeks are in milliseconds: minus or plus 10,000 ms, which is ten seconds.
            PlayerRoundButton(Icons.Default.Replay10, "−10") { send(RemoteCommand.SeekBy(-10_000)) }
            // The icon follows the last polled isPlaying, so it can lag the TV by up to one poll
            // interval.
            PlayerRoundButton(if (tvPlayerState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, "Пауза", primary = true) { send(RemoteCommand.TogglePlay) }
            PlayerRoundButton(Icons.Default.Forward10, "+10") { send(RemoteCommand.SeekBy(10_000)) }
            PlayerRoundButton(Icons.Default.SkipNext, "Далее") { send(RemoteCommand.NextEpisode) }
        }
        remoteError.value?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
    }
    // Here Remote only closes the sheet, since the remote screen is already showing.
    if (pairingVisible) MobileTvPairingSheet(onRemote = { pairingVisible = false }) { pairingVisible = false }
}
