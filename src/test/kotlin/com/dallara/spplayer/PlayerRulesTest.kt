/*
 * Drives PlayerScreenKeyHandler and PlayerRemoteCommandCollector against an ExoPlayer under
 * Robolectric, then checks the Compose states and callbacks they change. setUp installs the
 * catalog read through loadCatalogJson, loads season 1 episode 3 and waits until the player is
 * ready. Every press builds a fresh handler from the same test fields, so the state one press
 * leaves is what the next handler starts from. Callbacks only append to lists or bump counters for
 * the tests to assert. The assertions expect the loaded episode to report a duration of 120 000
 * ms.
 */
package com.dallara.spplayer

import android.content.Context
import android.os.Looper
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_TAB
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.dallara.spplayer.stubs.CatalogStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules the player's jobs rest on: PlayerScreenKeyHandler's branches, and the phone's commands
 * through PlayerRemoteCommandCollector, on a player that has the stand-in's episode loaded.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private lateinit var standIn: CatalogStandIn
    private lateinit var player: ExoPlayer
    /**
     * One entry per save call: season and episode widened to Long, then position and duration, so
     * one entry compares directly with listOf(1L, 3L, ...).
     */
    private val saved = mutableListOf<List<Long>>()
    /**
     * (season, episode) pairs passed to the pick callback, in call order.
     */
    private val picked = mutableListOf<Pair<Int, Int>>()
    /**
     * next, backs and randomToggles count calls to the next-episode, leave and random-toggle
     * callbacks; JUnit builds a new instance per test, so each test starts them at zero.
     */
    private var next = 0
    private var backs = 0
    private var randomToggles = 0

    /**
     * Shared by every handler built in a test. The initial values mean a playing episode with
     * nothing open, control 1 of panel row 1 selected, and the catalog cursor on season 1, episode
     * 3.
     */
    private val isPlaying = mutableStateOf(true)
    private val ended = mutableStateOf(false)
    private val autoNextDismissed = mutableStateOf(false)
    private val playbackFinished = mutableStateOf(false)
    private val currentEpisodeReady = mutableStateOf(true)
    private val loading = mutableStateOf(false)
    private val positionMs = mutableLongStateOf(0L)
    private val durationMs = mutableLongStateOf(0L)
    private val controlsPanelVisible = mutableStateOf(false)
    private val catalogVisible = mutableStateOf(false)
    private val descriptionVisible = mutableStateOf(false)
    private val loadError = mutableStateOf(false)
    private val selectedErrorAction = mutableIntStateOf(0)
    private val countdown = mutableIntStateOf(0)
    private val selectedControl = mutableIntStateOf(1)
    private val selectedPanelRow = mutableIntStateOf(1)
    private val errorCountdown = mutableIntStateOf(0)
    private val leavingScreen = mutableStateOf(false)
    private val descriptionActionNonce = mutableIntStateOf(0)
    private val catalogActionNonce = mutableIntStateOf(0)
    private val catalogRow = mutableIntStateOf(0)
    private val catalogSeason = mutableIntStateOf(1)
    private val catalogEpisode = mutableIntStateOf(3)
    private val lastControlAction = mutableIntStateOf(0)
    private val hintType = mutableStateOf<HintType?>(null)
    private val hintText = mutableStateOf("")
    private val hintNonce = mutableIntStateOf(0)
    /**
     * The description test relies on this starting at 0, the top.
     */
    private val scroll = ScrollState(0)
    /**
     * Work started in this scope runs on the main looper, which under Robolectric moves on only
     * when runUntil idles it.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        standIn = CatalogStandIn().start()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("p", Context.MODE_PRIVATE)
        // Installed in CatalogRuntime before any handler is built; the catalog test depends on its
        // seasons running 1, 2, then 0.
        CatalogRuntime.replace(parseCatalog(loadCatalogJson(prefs)))
        player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        player.setMediaItem(MediaItem.fromUri(episodeMediaUrl(1, 3)))
        player.prepare()
        // Tests start only once the player is ready, at position 0.
        runUntil { player.playbackState == Player.STATE_READY }
    }

    @After
    fun tearDown() {
        player.release()
        standIn.close()
    }

    private fun runUntil(condition: () -> Boolean) {
        // Polls for at most ten seconds. Each round advances the main looper by 50 ms and sleeps 5
        // ms of real time for work off the main thread.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // Checked again after the loop, so a missed deadline fails the test instead of returning
        // quietly.
        assertTrue(condition())
    }

    private fun seek(ms: Long) {
        player.seekTo(ms)
        // Waits for the exact position, so a seek that lands near the target but not on it would
        // time out.
        runUntil { player.currentPosition == ms }
    }

    /**
     * Arguments follow the constructor's order. The 1 and 3 are the season and episode being
     * played and match the player's loaded media. Only the two skip flags differ between calls.
     */
    private fun handler(skipIntro: Boolean = false, skipCredits: Boolean = false) = PlayerScreenKeyHandler(
        skipIntro, skipCredits, uiScope, scroll, player, { s, e, p, d -> saved += listOf(s.toLong(), e.toLong(), p, d) },
        1, 3, { s, e -> picked += s to e }, ended, autoNextDismissed, { next++ }, playbackFinished,
        currentEpisodeReady, loading, positionMs, durationMs, controlsPanelVisible, catalogVisible, descriptionVisible,
        loadError, selectedErrorAction, 0L, countdown, selectedControl, selectedPanelRow, errorCountdown, isPlaying,
        { backs++ }, leavingScreen, descriptionActionNonce, catalogActionNonce, catalogRow, catalogSeason,
        catalogEpisode, lastControlAction, hintType, hintText, hintNonce, { randomToggles++ }, false, {}, true
    )

    /**
     * Wraps a platform ACTION_DOWN event for Compose and returns whether the handler consumed it.
     */
    private fun PlayerScreenKeyHandler.press(code: Int): Boolean =
        invoke(KeyEvent(android.view.KeyEvent(ACTION_DOWN, code)))

    @Test
    fun endOfEpisodePromptConsumesEveryKey() {
        ended.value = true
        // With the end prompt up, a direction key is still consumed and leaves the prompt open.
        assertTrue(handler().press(KEYCODE_DPAD_LEFT))
        assertTrue(ended.value)
        // Back dismisses the prompt and marks auto-next dismissed.
        handler().press(KEYCODE_BACK)
        assertFalse(ended.value)
        assertTrue(autoNextDismissed.value)
        ended.value = true
        // Confirm goes to the next episode once and saves a position equal to the duration,
        // although the player itself is still at 0.
        handler().press(KEYCODE_DPAD_CENTER)
        assertEquals(1, next)
        // the episode counts as watched to its end
        assertEquals(listOf(1L, 3L, 120_000L, 120_000L), saved.single())
    }

    @Test
    fun skipButtonsTakeOnlyConfirmKeys() {
        seek(5_000)
        // The skip button does not take Right: it seeks ten seconds on, from 5 000 to 15 000.
        handler(skipIntro = true).press(KEYCODE_DPAD_RIGHT)
        runUntil { player.currentPosition == 15_000L }
        handler(skipIntro = true).press(KEYCODE_DPAD_CENTER)
        // Confirm on the intro button jumps to INTRO_END_MS.
        runUntil { player.currentPosition == INTRO_END_MS }
        // Confirm on the credits button starts the next episode and sets loading.
        handler(skipCredits = true).press(KEYCODE_DPAD_CENTER)
        assertEquals(1, next)
        assertTrue(loading.value)
    }

    @Test
    fun errorPanelActionsAreClampedAndRun() {
        loadError.value = true
        // Three actions, indices 0 to 2: four steps either way stop at the ends.
        repeat(4) { handler().press(KEYCODE_DPAD_RIGHT) }
        assertEquals(2, selectedErrorAction.intValue)
        repeat(4) { handler().press(KEYCODE_DPAD_LEFT) }
        assertEquals(0, selectedErrorAction.intValue)
        // Up is consumed while the error panel is shown.
        assertTrue(handler().press(KEYCODE_DPAD_UP))
        // Action 0 retries: the error clears and loading starts.
        handler().press(KEYCODE_DPAD_CENTER)
        assertFalse(loadError.value)
        assertTrue(loading.value)

        loadError.value = true
        selectedErrorAction.intValue = 1
        // Action 1 moves to the next episode; action 2 leaves the screen.
        handler().press(KEYCODE_DPAD_CENTER)
        assertEquals(1, next)
        selectedErrorAction.intValue = 2
        handler().press(KEYCODE_DPAD_CENTER)
        assertEquals(1, backs)
        // leaving happens once
        handler().press(KEYCODE_BACK)
        assertEquals(1, backs)
    }

    @Test
    fun descriptionScrollsAndClosesAtTheTop() {
        descriptionVisible.value = true
        // Left is consumed while the description is open.
        assertTrue(handler().press(KEYCODE_DPAD_LEFT))
        // With the scroll at the top, Up closes the description; descriptionActionNonce ends at 2
        // after the two presses.
        handler().press(KEYCODE_DPAD_UP)
        assertFalse(descriptionVisible.value)
        assertEquals(2, descriptionActionNonce.intValue)
    }

    @Test
    fun catalogMovesAlongSeasonsAndEpisodesAndPicksWithProgressPastFiveSeconds() {
        catalogVisible.value = true
        // Right on the season row steps 1 → 2 → 0. The episode is kept only when the new season
        // has it.
        handler().press(KEYCODE_DPAD_RIGHT)
        // season 2 has episode 3 too, so it is kept
        assertEquals(2 to 3, catalogSeason.intValue to catalogEpisode.intValue)
        handler().press(KEYCODE_DPAD_RIGHT)
        // the specials have no episode 3: their first
        assertEquals(0 to 1, catalogSeason.intValue to catalogEpisode.intValue)
        // Season 0 is the last, so a further Right leaves it there.
        handler().press(KEYCODE_DPAD_RIGHT)
        assertEquals(0, catalogSeason.intValue)
        // Down moves the cursor to the episode row, where Right changes the episode.
        handler().press(KEYCODE_DPAD_DOWN)
        assertEquals(1, catalogRow.intValue)
        // Three steps from episode 1 stop at 2, the last episode the specials have in this
        // catalog.
        repeat(3) { handler().press(KEYCODE_DPAD_RIGHT) }
        assertEquals(2, catalogEpisode.intValue)

        seek(4_000)
        // At 4 000 ms the pick happens without saving progress; at 6 000 ms below, it saves first.
        handler().press(KEYCODE_DPAD_CENTER)
        assertTrue(saved.isEmpty())
        assertEquals(listOf(0 to 2), picked)
        assertFalse(catalogVisible.value)

        catalogVisible.value = true
        seek(6_000)
        handler().press(KEYCODE_DPAD_CENTER)
        // The save records the episode that was playing, season 1 episode 3, not the one picked.
        assertEquals(listOf(1L, 3L, 6_000L, 120_000L), saved.single())

        // Up from the season row goes to the controls' button row, control 1
        catalogVisible.value = true
        // Row 1 is the episode row: the first Up reaches the season row and the second leaves the
        // catalog.
        catalogRow.intValue = 1
        handler().press(KEYCODE_DPAD_UP)
        handler().press(KEYCODE_DPAD_UP)
        assertFalse(catalogVisible.value)
        assertTrue(controlsPanelVisible.value)
        assertEquals(1 to 1, selectedPanelRow.intValue to selectedControl.intValue)
    }

    @Test
    fun controlsPanelRowsLeadToDescriptionCatalogSeeksAndControls() {
        controlsPanelVisible.value = true
        // Controls run from 0 to 6, so eight Rights from 1 stop at 6.
        repeat(8) { handler().press(KEYCODE_DPAD_RIGHT) }
        assertEquals(6, selectedControl.intValue)
        // Row 0 is the seek row. Right there seeks ten seconds on, from 0 to 10 000.
        handler().press(KEYCODE_DPAD_UP)
        assertEquals(0, selectedPanelRow.intValue)
        handler().press(KEYCODE_DPAD_RIGHT)
        runUntil { player.currentPosition == 10_000L }
        // Up from row 0 opens the description and hides the panel.
        handler().press(KEYCODE_DPAD_UP)
        assertTrue(descriptionVisible.value)
        assertFalse(controlsPanelVisible.value)

        descriptionVisible.value = false
        controlsPanelVisible.value = true
        selectedPanelRow.intValue = 0
        // Down from row 0 reaches the button row; a second Down opens the catalog with its cursor
        // on the episode playing.
        handler().press(KEYCODE_DPAD_DOWN)
        handler().press(KEYCODE_DPAD_DOWN)
        assertTrue(catalogVisible.value)
        assertEquals(1 to 3, catalogSeason.intValue to catalogEpisode.intValue)

        catalogVisible.value = false
        controlsPanelVisible.value = true
        // Control 5 toggles random play and shows the RANDOM_ON hint.
        selectedControl.intValue = 5
        handler().press(KEYCODE_DPAD_CENTER)
        assertEquals(1, randomToggles)
        assertEquals(HintType.RANDOM_ON, hintType.value)
        // Back closes the panel.
        handler().press(KEYCODE_BACK)
        assertFalse(controlsPanelVisible.value)
    }

    @Test
    fun barePlaybackTogglesSeeksOpensThePanelAndLeavesSavingOnlyPastFiveSeconds() {
        player.play()
        // Confirm with nothing open pauses and shows the PAUSE hint; a second press resumes.
        handler().press(KEYCODE_DPAD_CENTER)
        assertFalse(player.playWhenReady)
        assertEquals(HintType.PAUSE, hintType.value)
        handler().press(KEYCODE_DPAD_CENTER)
        assertTrue(player.playWhenReady)
        // A key the handler does not use returns false, so it passes on.
        assertFalse(handler().press(KEYCODE_TAB))
        // Down opens the controls panel.
        handler().press(KEYCODE_DPAD_DOWN)
        assertTrue(controlsPanelVisible.value)

        controlsPanelVisible.value = false
        player.pause()
        seek(3_000)
        // Back at 3 000 ms leaves without saving; at 9 000 ms it saves the position.
        handler().press(KEYCODE_BACK)
        assertEquals(1, backs)
        assertTrue(saved.isEmpty())
        leavingScreen.value = false
        seek(9_000)
        handler().press(KEYCODE_BACK)
        assertEquals(listOf(1L, 3L, 9_000L, 120_000L), saved.single())
    }

    @Test
    fun phoneCommandsActAsTheMatchingKeys() = runBlocking {
        // Built from the same shared states and recording callbacks as handler(), in this
        // constructor's own order. emit suspends, hence runBlocking.
        val commands = PlayerRemoteCommandCollector(
            player, isPlaying, hintType, hintText, hintNonce, positionMs, controlsPanelVisible, selectedPanelRow,
            lastControlAction, { s, e, p, d -> saved += listOf(s.toLong(), e.toLong(), p, d) }, 1, 3, { next++ }, ended,
            autoNextDismissed, playbackFinished, currentEpisodeReady, loading, durationMs, catalogVisible,
            descriptionVisible, scroll, uiScope, catalogRow, selectedControl, descriptionActionNonce, catalogSeason,
            catalogEpisode, catalogActionNonce, loadError, selectedErrorAction, { s, e -> picked += s to e }, 0L,
            countdown, errorCountdown, { backs++ }, leavingScreen, { randomToggles++ }, false, {}, true
        )
        // a seek is kept inside the episode and shows the panel's seek row
        commands.emit(RemoteCommand.SeekTo(500_000))
        // 500 000 ms is past the 120 000 ms episode, so the position stops at its end; -5 stops at
        // 0.
        assertEquals(120_000L, positionMs.longValue)
        commands.emit(RemoteCommand.SeekTo(-5))
        assertEquals(0L, positionMs.longValue)
        assertTrue(controlsPanelVisible.value)
        assertEquals(0, selectedPanelRow.intValue)

        // Two Downs from the seek row open the catalog, as the keys do.
        commands.emit(RemoteCommand.NavigateDown)
        commands.emit(RemoteCommand.NavigateDown)
        assertTrue(catalogVisible.value)
        commands.emit(RemoteCommand.NavigateRight)
        assertEquals(2, catalogSeason.intValue)
        // Select picks the catalog cursor, season 2 episode 3.
        commands.emit(RemoteCommand.Select)
        assertEquals(listOf(2 to 3), picked)

        loadError.value = true
        // With the error panel up, NavigateRight moves its selection as the Right key does.
        commands.emit(RemoteCommand.NavigateRight)
        assertEquals(1, selectedErrorAction.intValue)
        loadError.value = false
        descriptionVisible.value = true
        // Back closes the description first; NextEpisode and the next Back then reach their
        // callbacks.
        commands.emit(RemoteCommand.Back)
        assertFalse(descriptionVisible.value)
        commands.emit(RemoteCommand.NextEpisode)
        assertEquals(1, next)
        commands.emit(RemoteCommand.Back)
        assertEquals(1, backs)
    }
}
