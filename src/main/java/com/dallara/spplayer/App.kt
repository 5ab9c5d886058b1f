package com.dallara.spplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** How long the episode card shows before the player opens. */
private const val TRANSITION_MS = 700L

/** How many episodes the history keeps. */
private const val RECENT_LIMIT = 20

/**
 * The TV app: loads the catalog, then shows the menu or the player, and opens episodes that a
 * paired phone sends.
 */
@Composable
fun App() {
    val context = LocalContext.current
    // Legacy progress is migrated before anything below reads it.
    val prefs = remember { context.getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE).also(::migrateLegacySpecialsProgress) }
    val imageLoader = remember { createImageLoader(context) }
    var snapshot by remember { mutableStateOf<CatalogSnapshot?>(null) }
    var screen by remember { mutableStateOf(Screen.MENU) }
    // The current episode survives restarts through the "season" and "episode" keys, starting at
    // 1/1 when none are stored.
    val seasonState = remember { mutableIntStateOf(prefs.getInt("season", 1)) }
    val episodeState = remember { mutableIntStateOf(prefs.getInt("episode", 1)) }
    // Starts at the current episode so the card has values before anything is opened.
    val transitionSeasonState = remember { mutableIntStateOf(seasonState.intValue) }
    val transitionEpisodeState = remember { mutableIntStateOf(episodeState.intValue) }
    val transitionVisibleState = remember { mutableStateOf(false) }
    // A counter, not a flag: each bump changes PlayerScreen's replay, even when season and episode
    // stay the same.
    val replay = remember { mutableIntStateOf(0) }
    val watchProgressState = remember { mutableStateOf(loadWatchProgress(prefs)) }
    val recentEpisodesState = remember { mutableStateOf(loadRecentEpisodes(prefs)) }
    var autoplay by remember { mutableStateOf(prefs.getBoolean("autoplay", true)) }
    var randomMode by remember { mutableStateOf(prefs.getBoolean("randomMode", false)) }
    var episodeViewMode by remember {
        // A missing key fails the !! and an unknown name fails valueOf; both give ROW.
        mutableStateOf(runCatching { EpisodeViewMode.valueOf(prefs.getString("episodeViewMode", null)!!) }.getOrDefault(EpisodeViewMode.ROW))
    }
    val season = seasonState.intValue
    val episode = episodeState.intValue
    val recentEpisodes = recentEpisodesState.value

    LaunchedEffect(Unit) {
        val loaded = loadCatalogSnapshot(prefs)
        // Checked only after the load, because loadCatalogSnapshot fills CatalogRuntime first. The
        // fix is kept in memory; prefs keep the old season until one is picked.
        if (seasonState.intValue !in CatalogRuntime.seasonKeys()) seasonState.intValue = CatalogRuntime.firstSeason()
        // Set last, so the menu first draws with a season the catalog has.
        snapshot = loaded
    }

    // Episodes sent by a paired phone.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collection starts once and lasts as long as App() is composed.
        RemoteControlRuntime.tvCommands.collect(
            OpenEpisodeCommandCollector(
                recentEpisodesState, prefs, watchProgressState, transitionSeasonState, transitionEpisodeState,
                transitionVisibleState, seasonState, episodeState
            )
        )
    }

    // The episode card shows for a moment, then the player takes over.
    LaunchedEffect(transitionVisibleState.value) {
        // The effect restarts on every change of the flag; the restart caused by hiding the card
        // ends here.
        if (!transitionVisibleState.value) return@LaunchedEffect
        // Opening another episode while the card shows leaves the flag true, so the delay is not
        // restarted and the player opens TRANSITION_MS after the first open.
        delay(TRANSITION_MS)
        // The screen switches before the card hides, so the card fades out over the player, not
        // the menu.
        screen = Screen.PLAYER
        transitionVisibleState.value = false
    }

    val open = { s: Int, e: Int ->
        // The episode that is playing, opened again, loads again.
        if (s == seasonState.intValue && e == episodeState.intValue) replay.intValue += 1
        openPlayerWithTransition(transitionSeasonState, transitionEpisodeState, transitionVisibleState, seasonState, episodeState, prefs, s, e)
    }
    val epTitle = { s: Int, e: Int -> episodeTitle(snapshot, s, e) }
    // Reads the history captured in this composition; a newer save reaches it on the next
    // recomposition.
    val getEpisodeProgress = { s: Int, e: Int -> episodeProgress(recentEpisodes, s, e) }
    val onProgressSave = { s: Int, e: Int, position: Long, duration: Long ->
        saveWatchProgress(prefs, watchProgressState, recentEpisodesState, s, e, position, duration)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val catalog = snapshot
        // Nothing but the loading screen shows until the catalog has loaded, even if it came back
        // empty.
        if (catalog == null) {
            AppLoadingScreen()
        } else if (screen == Screen.MENU) {
            val watchProgress = watchProgressState.value
            // maxSeason falls back to 1 for a catalog with no seasons. hasProgress turns false
            // only when the position is 0 and the history is empty, as clearWatchProgress leaves
            // them.
            MenuScreen(
                imageLoader = imageLoader,
                season = season,
                episode = episode,
                episodes = catalog.episodeCounts,
                autoplay = autoplay,
                maxSeason = CatalogRuntime.seasonKeys().maxOrNull() ?: 1,
                randomMode = randomMode,
                watchProgress = watchProgress,
                onClearProgress = { clearWatchProgress(prefs, watchProgressState, recentEpisodesState) },
                episodeViewMode = episodeViewMode,
                onEpisodeViewModeToggle = {
                    episodeViewMode = if (episodeViewMode == EpisodeViewMode.ROW) EpisodeViewMode.GRID else EpisodeViewMode.ROW
                    prefs.edit().putString("episodeViewMode", episodeViewMode.name).apply()
                },
                getEpisodeProgress = getEpisodeProgress,
                recentEpisodes = recentEpisodes,
                onRecentSelect = open,
                hasProgress = watchProgress.positionMs > 0L || recentEpisodes.isNotEmpty(),
                onContinueWatch = { open(watchProgress.season, watchProgress.episode) },
                onSeasonSelect = {
                    seasonState.intValue = it
                    prefs.edit().putInt("season", it).apply()
                },
                onEpisodeSelect = { open(seasonState.intValue, it) },
                onAutoplayToggle = {
                    autoplay = !autoplay
                    prefs.edit().putBoolean("autoplay", autoplay).apply()
                },
                epTitle = epTitle,
                onRandomToggle = {
                    randomMode = !randomMode
                    prefs.edit().putBoolean("randomMode", randomMode).apply()
                },
                onRandomPlay = { CatalogRuntime.randomEpisode().let { (s, e) -> open(s, e) } }
            )
        } else {
            // Random mode picks the episode that follows once per episode, so the card and the
            // switch agree.
            val next = remember(season, episode, randomMode) { followingEpisode(season, episode, randomMode) }
            // startPositionMs is 0 for an episode missing from the history or counted as watched.
            // A missing description is shown as empty text.
            PlayerScreen(
                imageLoader = imageLoader,
                season = season,
                episode = episode,
                startPositionMs = resumePositionMs(recentEpisodes, season, episode),
                replay = replay.intValue,
                nextSeason = next.first,
                nextEpisode = next.second,
                episodes = catalog.episodeCounts,
                description = catalog.descriptions[season]?.get(episode).orEmpty(),
                autoplay = autoplay,
                randomMode = randomMode,
                onAutoplayToggle = {
                    autoplay = !autoplay
                    prefs.edit().putBoolean("autoplay", autoplay).apply()
                },
                onRandomToggle = {
                    randomMode = !randomMode
                    prefs.edit().putBoolean("randomMode", randomMode).apply()
                },
                onProgressSave = onProgressSave,
                // At the catalog's last episode there is no next one: back to the menu. Random mode may
                // draw the episode that plays: it plays again.
                onNextEpisode = { if (!randomMode && next == season to episode) screen = Screen.MENU else open(next.first, next.second) },
                onEpisodePick = open,
                onBackToMenu = { screen = Screen.MENU },
                getEpisodeProgress = getEpisodeProgress,
                epTitle = epTitle
            )
        }

        // Drawn after the screen, so the card covers it.
        AnimatedVisibility(
            visible = transitionVisibleState.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            Box(Modifier.fillMaxSize().background(Color(0xEE05070B)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The card reads the transition state, not the current season/episode.
                    Text(epTitle(transitionSeasonState.intValue, transitionEpisodeState.intValue), color = Color.White, fontSize = 34.sp)
                    Text(episodeLabel(transitionSeasonState.intValue, transitionEpisodeState.intValue), color = Color(0xFFFF8A2A), fontSize = 20.sp)
                }
            }
        }

        // Last child of the Box, so its messages draw above the card and the screens.
        SystemMessageHost()
    }
}

/** Loads the catalog (service, cache or fallback) into CatalogRuntime. */
internal suspend fun loadCatalogSnapshot(prefs: SharedPreferences): CatalogSnapshot {
    // The loader gets the IO scope, and its blocking reads run off the main thread.
    val loaded = withContext(Dispatchers.IO) { CatalogSnapshotLoader(prefs).invoke(this) }
    // Replaced before returning, so callers can use CatalogRuntime as soon as this returns.
    CatalogRuntime.replace(loaded)
    return loaded
}

/**
 * A missing title, or no catalog yet, gives a generic label, e.g. "Серия 4" for episode 4.
 */
internal fun episodeTitle(snapshot: CatalogSnapshot?, season: Int, episode: Int): String =
    snapshot?.titles?.get(season)?.get(episode) ?: "Серия $episode"

/** How much of an episode the history says was watched, 0..1. */
internal fun episodeProgress(recentEpisodes: List<RecentEpisode>, season: Int, episode: Int): Float =
    recentEpisodes.firstOrNull { it.season == season && it.episode == episode }
        ?.takeIf { it.durationMs > 0L }
        ?.let { (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) } ?: 0f

/** The episode after season/episode: a random one in random mode, else the next in the catalog. */
internal fun followingEpisode(season: Int, episode: Int, randomMode: Boolean): Pair<Int, Int> =
    if (randomMode) CatalogRuntime.randomEpisode() else CatalogRuntime.nextEpisode(season, episode)

/** Where an episode resumes: its saved position, or the start once it counts as watched. */
internal fun resumePositionMs(recentEpisodes: List<RecentEpisode>, season: Int, episode: Int): Long =
    recentEpisodes.firstOrNull { it.season == season && it.episode == episode }
        ?.takeIf { !isWatchedEpisode({ s, e -> episodeProgress(recentEpisodes, s, e) }, season, episode) }?.positionMs ?: 0L

/**
 * Resets continue-watching and the history only; the "season" and "episode" keys stay, so the
 * selected episode is kept.
 */
internal fun clearWatchProgress(
    prefs: SharedPreferences,
    watchProgressState: MutableState<WatchProgress>,
    recentEpisodesState: MutableState<List<RecentEpisode>>,
) {
    watchProgressState.value = WatchProgress(CatalogRuntime.firstSeason(), 1, 0L)
    recentEpisodesState.value = emptyList()
    prefs.edit().remove("lastSeason").remove("lastEpisode").remove("lastPositionMs")
        .remove("lastDurationMs").remove("recentEpisodes").apply()
}

/**
 * Makes season/episode the current episode (kept across starts) and shows its card; App() opens the
 * player once the card has shown.
 */
internal fun openPlayerWithTransition(
    transitionSeasonState: MutableIntState,
    transitionEpisodeState: MutableIntState,
    transitionVisibleState: MutableState<Boolean>,
    seasonState: MutableIntState,
    episodeState: MutableIntState,
    prefs: SharedPreferences,
    season: Int,
    episode: Int,
) {
    transitionSeasonState.intValue = season
    transitionEpisodeState.intValue = episode
    seasonState.intValue = season
    episodeState.intValue = episode
    // apply() writes asynchronously; the next start reads these keys back in App().
    prefs.edit().putInt("season", season).putInt("episode", episode).apply()
    // Setting this true starts the effect in App() that opens the player after TRANSITION_MS.
    transitionVisibleState.value = true
}

/**
 * Stores where an episode was left: as the continue-watching progress and at the top of the
 * history.
 */
internal fun saveWatchProgress(
    prefs: SharedPreferences,
    watchProgressState: MutableState<WatchProgress>,
    recentEpisodesState: MutableState<List<RecentEpisode>>,
    season: Int,
    episode: Int,
    positionMs: Long,
    durationMs: Long,
) {
    watchProgressState.value = WatchProgress(season, episode, positionMs, durationMs)
    val entry = RecentEpisode(season, episode, positionMs, durationMs, System.currentTimeMillis())
    // The episode moves to the front without duplicates; e.g. saving S2E5 into [S1E1, S2E5] gives
    // [S2E5, S1E1]. take drops the oldest entries beyond RECENT_LIMIT.
    val recent = (listOf(entry) + recentEpisodesState.value.filterNot { it.season == season && it.episode == episode })
        .take(RECENT_LIMIT)
    recentEpisodesState.value = recent
    // The whole history is rewritten on every save.
    val array = JSONArray()
    recent.forEach {
        array.put(
            JSONObject().put("season", it.season).put("episode", it.episode).put("positionMs", it.positionMs)
                .put("durationMs", it.durationMs).put("updatedAt", it.updatedAt)
        )
    }
    // The last* keys mirror watchProgressState so loadWatchProgress restores it.
    prefs.edit()
        .putInt("lastSeason", season)
        .putInt("lastEpisode", episode)
        .putLong("lastPositionMs", positionMs)
        .putLong("lastDurationMs", durationMs)
        .putString("recentEpisodes", array.toString())
        .apply()
}

/**
 * With nothing saved this is season 1, episode 1, at 0.
 */
internal fun loadWatchProgress(prefs: SharedPreferences) = WatchProgress(
    prefs.getInt("lastSeason", 1),
    prefs.getInt("lastEpisode", 1),
    prefs.getLong("lastPositionMs", 0L),
    prefs.getLong("lastDurationMs", 0L),
)

// Unreadable entries are skipped.
internal fun loadRecentEpisodes(prefs: SharedPreferences): List<RecentEpisode> = runCatching {
    // A missing key reads as an empty history.
    val array = JSONArray(prefs.getString("recentEpisodes", null) ?: "[]")
    (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let {
            // Only non-object entries are skipped. A missing or non-numeric season or episode
            // throws, and getOrDefault then returns an empty list for the whole history.
            RecentEpisode(
                it.getInt("season"), it.getInt("episode"), it.optLong("positionMs", 0L),
                it.optLong("durationMs", 0L), it.optLong("updatedAt", 0L)
            )
        }
    }
}.getOrDefault(emptyList())
