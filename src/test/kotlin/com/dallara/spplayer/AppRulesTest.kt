/*
 * Checks the TV-side rules in plain code under Robolectric, without drawing any UI. The first test
 * covers how saveWatchProgress orders, caps, deduplicates and stores the history. The second feeds
 * OpenEpisode commands through OpenEpisodeCommandCollector against a one-season catalog. The third
 * builds SettingsPanelKeyHandler over bare state holders and presses keys to check selection
 * limits and row actions. Each test leaves shared runtime state behind, so tearDown shuts
 * RemoteControlRuntime down.
 */
package com.dallara.spplayer

import android.content.Context
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_TAB
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV's rules for progress, a phone's OpenEpisode and the settings keys. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE)
    private val watchProgress = mutableStateOf(WatchProgress(1, 1, 0L))
    /**
     * The history list that saveWatchProgress updates in memory, next to what it writes to prefs.
     */
    private val recent = mutableStateOf<List<RecentEpisode>>(emptyList())

    /**
     * This clears the player state the collector test publishes, so it cannot leak into the next
     * test.
     */
    @After
    fun tearDown() = RemoteControlRuntime.shutdown()

    @Test
    fun savedProgressLeadsTheHistoryOnceAnEpisodeAndSurvivesARestart() {
        // Saving 25 episodes fills the capped history with episodes 25 down to 6. Saving episode 7
        // again then moves it to the front instead of adding a 21st entry.
        for (episode in 1..25) saveWatchProgress(prefs, watchProgress, recent, 1, episode, 10_000L * episode, 600_000)
        saveWatchProgress(prefs, watchProgress, recent, 1, 7, 99_000, 600_000)
        // These assertions check, in order, the cap of 20 entries, newest first, one entry per
        // episode, the same list read back from prefs, and the last save surviving as the current
        // progress.
        assertEquals(20, recent.value.size)
        assertEquals(listOf(7, 25, 24), recent.value.take(3).map { it.episode })
        assertEquals(1, recent.value.count { it.episode == 7 })
        assertEquals(recent.value, loadRecentEpisodes(prefs))
        assertEquals(WatchProgress(1, 7, 99_000, 600_000), loadWatchProgress(prefs))
        // Unparseable stored history loads as an empty list rather than throwing.
        prefs.edit().putString("recentEpisodes", "[oops").commit()
        assertTrue(loadRecentEpisodes(prefs).isEmpty())
    }

    @Test
    fun phonesOpenEpisodeTakesItsProgressOnlyWhenNewerAndPastTheStart() = runBlocking {
        // The catalog holds season 1 with episodes 1 and 2, so the command for episode 9 below is
        // unknown.
        CatalogRuntime.replace(
            parseCatalog("""{"collections":[{"id":"1","type":"season","number":1,"episodes":[{"number":1},{"number":2}]}]}""")
        )
        saveWatchProgress(prefs, watchProgress, recent, 1, 2, 30_000, 600_000)
        // The local entry's timestamp is the reference: each command below is stamped just before
        // or just after it.
        val localAt = recent.value.single().updatedAt
        val season = mutableIntStateOf(1)
        val episode = mutableIntStateOf(1)
        val visible = mutableStateOf(false)
        val open = OpenEpisodeCommandCollector(
            recent, prefs, watchProgress, mutableIntStateOf(0), mutableIntStateOf(0), visible, season, episode
        )

        // The phone's entry is older, so the local 30_000 is kept. The episode still opens, and
        // the published player state starts at 30_000.
        open.emit(RemoteCommand.OpenEpisode(1, 2, 90_000, 600_000, localAt - 1))
        assertEquals(30_000L, recent.value.single().positionMs)
        assertEquals(30_000L, RemoteControlRuntime.tvPlayerState.value.positionMs)
        assertTrue(visible.value)
        assertEquals(2, episode.intValue)

        // The entry is newer, but 4_000 is treated as too close to the start, so the local
        // position stays.
        open.emit(RemoteCommand.OpenEpisode(1, 2, 4_000, 600_000, localAt + 1))
        assertEquals(30_000L, recent.value.single().positionMs)
        // The entry is newer and past the start, so 90_000 replaces the local position in the
        // history and in the published state.
        open.emit(RemoteCommand.OpenEpisode(1, 2, 90_000, 600_000, localAt + 1))
        assertEquals(90_000L, recent.value.single().positionMs)
        assertEquals(90_000L, RemoteControlRuntime.tvPlayerState.value.positionMs)

        // episodes the catalog lacks are dropped before anything changes
        visible.value = false
        open.emit(RemoteCommand.OpenEpisode(1, 9, 90_000, 600_000, localAt + 5))
        // TogglePlay goes through the same collector. The assertions show it neither shows the
        // player nor changes the episode.
        open.emit(RemoteCommand.TogglePlay)
        assertFalse(visible.value)
        assertEquals(2, episode.intValue)
    }

    @Test
    fun settingsKeysStayInTheirListsAndRunTheSelectedRow() {
        val showAbout = mutableStateOf(false)
        val aboutSelected = mutableIntStateOf(0)
        val selected = mutableIntStateOf(1)
        var closed = 0
        var autoplay = 0
        var cleared = 0
        var hasProgress = false
        // The handler is rebuilt for each press because it takes hasProgress as a value. Without
        // this, setting hasProgress to true below would never reach it.
        fun keys() = SettingsPanelKeyHandler(
            { closed++ }, showAbout, aboutSelected, selected, CoroutineScope(Dispatchers.Main), { autoplay++ }, {}, {},
            hasProgress, { cleared++ }, context, mutableStateOf("")
        )
        fun press(code: Int) = keys().invoke(KeyEvent(android.view.KeyEvent(ACTION_DOWN, code)))

        press(KEYCODE_DPAD_CENTER)
        assertEquals(1, autoplay)
        // Both lists clamp at their ends: 3 presses up from row 1 stop at 0, and 9 presses down
        // stop at 5.
        repeat(3) { press(KEYCODE_DPAD_UP) }
        assertEquals(0, selected.intValue)
        repeat(9) { press(KEYCODE_DPAD_DOWN) }
        assertEquals(5, selected.intValue)
        // nothing to clear without progress
        selected.intValue = 4
        press(KEYCODE_DPAD_CENTER)
        assertEquals(0, cleared)
        hasProgress = true
        press(KEYCODE_DPAD_CENTER)
        assertEquals(1, cleared)

        // Running row 5 opens the about view with aboutSelected reset to 0, so 3 presses down stop
        // at its last row, 1.
        selected.intValue = 5
        press(KEYCODE_DPAD_CENTER)
        assertTrue(showAbout.value)
        repeat(3) { press(KEYCODE_DPAD_DOWN) }
        assertEquals(1, aboutSelected.intValue)
        // the about view takes every key; Back returns to its row
        assertTrue(press(KEYCODE_TAB))
        press(KEYCODE_BACK)
        assertFalse(showAbout.value)
        assertEquals(5, selected.intValue)
        // Back in the main list, left closes the panel.
        press(KEYCODE_DPAD_LEFT)
        assertEquals(1, closed)
    }
}
