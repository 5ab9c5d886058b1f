package com.dallara.spplayer

import android.content.Context
import androidx.compose.ui.input.key.Key
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallara.spplayer.host.HostSupport
import com.dallara.spplayer.stubs.CatalogStandIn
import androidx.compose.runtime.mutableStateOf
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV app's jobs, run from MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvAppTest {
    /**
     * The empty rule launches no activity of its own; each test starts MainActivity through
     * ActivityScenario and closes it with use.
     */
    @get:Rule
    // Effects run on the main thread, as in the app (the rule's default runs them where they resume).
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private lateinit var standIn: CatalogStandIn
    /**
     * Tests read the app's saved settings and progress through this file, and seed it before
     * launch where the menu must find prior progress.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE)

    /**
     * The FileProvider cache is cleared because each Robolectric test has its own data folder,
     * while the cache keeps the roots read by earlier tests. The install assertion depends on a
     * content URI built from these roots.
     */
    @Before
    fun setUp() {
        standIn = CatalogStandIn().start()
        HostSupport.forgetFileProviderRoots()
    }

    /**
     * RemoteControlRuntime is reached statically and its state outlives the activity, so it is
     * shut down here to keep one test's player and pairing state out of the next.
     */
    @After
    fun tearDown() {
        standIn.close()
        RemoteControlRuntime.shutdown()
    }

    /**
     * Matches by substring and returns once any node contains text. It does not advance the
     * looper, and it throws once timeoutMs passes.
     */
    private fun waitForText(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With fresh preferences the update prompt shows first, then the welcome notice, so they are
     * dismissed in that order before the menu's season card appears. The scenario is returned so
     * callers can close it with use.
     */
    private fun launchMenu(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        waitForText("Понятно")
        compose.onNodeWithText("Понятно").performClick()
        waitForText("Прочитать")
        compose.onNodeWithText("Прочитать").performClick()
        waitForText("СЕЗОН 1")
    }

    /** Presses keys on the remote, half a second apart as a person would, with the app's clock running. */
    private fun key(vararg keys: Int) = keys.forEach { code ->
        val key = Key(code)
        // The key goes to whichever node holds focus, so where it lands depends on the cursor
        // position left by earlier keys.
        compose.onRoot().performKeyInput { pressKey(key) }
        // Ten steps of 50 ms give 500 ms of looper time per key, and waitForIdle after each step
        // lets Compose recompose before the next key.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
    }

    /** Waits for condition while the app's clock runs, as the player needs it to. */
    private fun waitRunning(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll advances 50 ms of looper time before checking, so conditions that depend on
        // playback or countdowns can become true. The timeout is 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * durationMs > 0 together with !isLoading means the media has loaded, not just that the player
     * opened on the right episode.
     */
    private fun waitForPlayer(season: Int, episode: Int) = waitRunning {
        RemoteControlRuntime.tvPlayerState.value.let {
            it.isActive && it.season == season && it.episode == episode && !it.isLoading && it.durationMs > 0
        }
    }

    /** The icon cards of the menu, which have no text: history, then settings. */
    private fun iconCards() = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))

    /**
     * Covers the first start and a recreated activity: both messages appear once, and their
     * dismissal is stored so they stay hidden afterwards.
     */
    @Test
    fun startLoadsTheCatalogShowsTheMenuAndTheSystemMessagesOnce() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("СЕЗОН 1")
            compose.onNodeWithText("СПЕЦВЫПУСКИ").assertExists()
            // A pairing session exists as soon as the app starts, before any pairing screen is
            // opened.
            assertNotNull(RemoteControlRuntime.tvPairingSession.value)

            waitForText("Доступно обновление")
            compose.onNodeWithText("Понятно").performClick()
            waitForText("Добро пожаловать")
            compose.onNodeWithText("Прочитать").performClick()
            compose.waitForIdle()
            // The dismissed update is recorded by its version code and the notice by its id.
            assertEquals(2, prefs.getInt("lastUpdatePromptVersionCode", 0))
            assertEquals(setOf("welcome-1"), prefs.getStringSet("seenSystemNoticeIdsV1", null))

            scenario.recreate()
            waitForText("СЕЗОН 1")
            // Two seconds of Compose clock give the messages time to appear if they were going to.
            compose.mainClock.advanceTimeBy(2_000)
            assertTrue(compose.onAllNodesWithText("Доступно обновление").fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodesWithText("Добро пожаловать").fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * Traces the path by keys: Right then OK opens season 2, Right then OK starts its second
     * episode, and two Rights seek to at least 20 s.
     */
    @Test
    fun episodeFromTheMenuByKeysPlaysAndBackSavesProgressForContinueHistoryAndProgressBars() {
        launchMenu().use {
            // the cursor rests on season 1: Right to season 2, OK opens its episodes, Right marks the second
            key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
            waitForText("Серии · Сезон 2")
            key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
            waitForPlayer(2, 2)
            // bare playback: Right seeks 10 s, twice
            key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
            waitRunning { RemoteControlRuntime.tvPlayerState.value.positionMs >= 20_000 }
            key(KEYCODE_BACK)
            // A position of 20–29 s formats as 0:2x, so the substring "0:2" matches the continue
            // card after Back.
            waitForText("С2 · Э2 · 0:2")
            assertEquals(2, prefs.getInt("lastSeason", 0))
            assertEquals(2, prefs.getInt("lastEpisode", 0))
            // The history holds exactly one entry, season 2 episode 2.
            assertEquals(listOf(2 to 2), loadRecentEpisodes(prefs).map { it.season to it.episode })

            // the history lists it with its position, and choosing it opens it there
            iconCards()[0].performClick()
            // The history row shows the same 0:2x position, and clicking it must resume there
            // rather than from zero.
            waitForText("Остановился на 0:2")
            compose.onNodeWithText("Остановился на 0:2", substring = true).performClick()
            waitForPlayer(2, 2)
            assertTrue(RemoteControlRuntime.tvPlayerState.value.positionMs >= 20_000)
        }
    }

    /**
     * OK first opens season 1, where the cursor rests, then starts episode 1, whose intro shows
     * the skip button.
     */
    @Test
    fun okInAnOpenPanelActsThereWhileTheSkipIntroButtonWouldShow() {
        launchMenu().use {
            key(KEYCODE_DPAD_CENTER)
            waitForText("Серии · Сезон 1")
            key(KEYCODE_DPAD_CENTER)
            waitForPlayer(1, 1)
            waitForText("Пропустить заставку")
            // Up opens the controls with the play/pause control marked: OK pauses, the intro stays
            key(KEYCODE_DPAD_UP)
            // Opening the controls hides the skip-intro button, so the next OK belongs to the
            // panel.
            assertTrue(compose.onAllNodesWithText("Пропустить заставку").fetchSemanticsNodes().isEmpty())
            key(KEYCODE_DPAD_CENTER)
            waitRunning { !RemoteControlRuntime.tvPlayerState.value.isPlaying }
            // A position still before INTRO_END_MS shows OK paused playback and did not skip the
            // intro.
            assertTrue(RemoteControlRuntime.tvPlayerState.value.positionMs < INTRO_END_MS)
        }
    }

    @Test
    fun theEpisodeThatPlaysOpenedAgainOrDrawnAgainInRandomModeLoadsAgain() {
        launchMenu().use {
            key(KEYCODE_DPAD_CENTER)
            waitForText("Серии · Сезон 1")
            key(KEYCODE_DPAD_CENTER)
            waitForPlayer(1, 1)
            val loads = { standIn.requests.count { it.endsWith("/media/1/1.mp4") } }
            val first = loads()
            // the in-player catalog, its episode row, OK on the marked episode: the one that plays
            key(KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
            // the cards show their labels under the covers, the chips the collections' short titles
            compose.onNodeWithText(episodeLabel(1, 2), useUnmergedTree = true).assertIsDisplayed()
            compose.onNodeWithText("СВ", useUnmergedTree = true).assertIsDisplayed()
            key(KEYCODE_DPAD_CENTER)
            waitRunning { loads() > first }
            waitForPlayer(1, 1)

            // random mode in a catalog of this one episode: "next" draws it again, and it plays again
            CatalogRuntime.replace(parseCatalog("""{"collections":[{"id":"1","type":"season","number":1,"episodes":[{"number":1}]}]}"""))
            val second = loads()
            // Up opens the controls, four Rights reach the random-mode control, and OK turns it
            // on, as the next assertion checks.
            key(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
            assertTrue(prefs.getBoolean("randomMode", false))
            // Left then OK triggers "next", which must fetch the same file again.
            key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
            waitRunning { loads() > second }
            waitForPlayer(1, 1)
        }
    }

    /**
     * Old progress saved under season 30 must appear as the specials' episode 1. The edit is
     * committed synchronously so it exists before the activity launches.
     */
    @Test
    fun legacyProgressIsMigratedBeforeTheMenuReadsIt() {
        prefs.edit().putInt("lastSeason", 30).putInt("lastEpisode", 1).putLong("lastPositionMs", 42_000)
            .putString("recentEpisodes", """[{"season":30,"episode":1,"positionMs":42000,"durationMs":120000}]""").commit()
        launchMenu().use {
            // 42 000 ms formats as 0:42, shown under the specials' short title.
            waitForText("СВ · В1 · 0:42")
            // Up to the continue card, OK resumes the specials' episode where the history has it
            key(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
            waitForPlayer(SPECIALS_SEASON_KEY, 1)
            assertTrue(RemoteControlRuntime.tvPlayerState.value.positionMs >= 42_000)
            key(KEYCODE_BACK)
            waitForText("Случайная")
            // After Back the history holds only the migrated key, with no entry left under 30.
            assertEquals(listOf(SPECIALS_SEASON_KEY to 1), loadRecentEpisodes(prefs).map { it.season to it.episode })
        }
    }

    @Test
    fun continueCardAndRandomEpisodeOpenThePlayer() {
        // Seeds progress for season 1 episode 3 at 42 s of 120 s. The two state holders only
        // receive the update and are not read afterwards.
        saveWatchProgress(prefs, mutableStateOf(WatchProgress(1, 1, 0)), mutableStateOf(emptyList()), 1, 3, 42_000, 120_000)
        launchMenu().use {
            compose.onNodeWithText("С1 · Э3 · 0:42").performClick()
            waitForPlayer(1, 3)
            assertTrue(RemoteControlRuntime.tvPlayerState.value.positionMs >= 42_000)
            key(KEYCODE_BACK)
            waitForText("Случайная")
            compose.onNodeWithText("Случайная").performClick()
            waitRunning { RemoteControlRuntime.tvPlayerState.value.let { it.isActive && !it.isLoading && it.durationMs > 0 } }
            val state = RemoteControlRuntime.tvPlayerState.value
            // The random pick must be an episode that exists in its season.
            assertTrue(state.episode in CatalogRuntime.episodeNumbers(state.season))
        }
    }

    @Test
    fun settingsPersistAndTheAboutViewInstallsTheUpdate() {
        // Settings rows start at autoplay. OK turns it off, Down and OK turn random mode on, and
        // Down and OK switch the view mode to GRID.
        launchMenu().use { scenario ->
            iconCards()[1].performClick()
            waitForText("Настройки")
            // rows: 0 close, 1 autoplay (selected first), 2 random, 3 view mode, 4 clear, 5 about
            key(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
            assertEquals(false, prefs.getBoolean("autoplay", true))
            assertEquals(true, prefs.getBoolean("randomMode", false))
            assertEquals("GRID", prefs.getString("episodeViewMode", null))
            // Two Downs pass the clear row to about; the first OK opens it and the second starts
            // the update download.
            key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER)
            waitForText("загружена")
            compose.onNodeWithText("Версия 1.1 загружена, откроется установка").assertExists()
            // The install is checked through the intent the app started: the APK MIME type and a
            // FileProvider content URI.
            val install = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.dallara.spplayer.fileprovider/updates/spplayer-2.apk", install.data.toString())

            // After recreation the settings screen must show the stored values: autoplay "Выкл", a
            // second "Случайная" for the random-mode row, and "Сетка".
            scenario.recreate()
            waitForText("СЕЗОН 1")
            iconCards()[1].performClick()
            waitForText("Настройки")
            compose.onNodeWithText("Выкл").assertExists()
            // the random-mode row, beside the menu's random card
            assertEquals(2, compose.onAllNodesWithText("Случайная").fetchSemanticsNodes().size)
            compose.onNodeWithText("Сетка").assertExists()
        }
    }

    @Test
    fun pairedPhoneOpensAnEpisodeAndDrivesThePlayerToTheNextEpisode() = runBlocking {
        launchMenu().use {
            compose.onNodeWithText("Подключить телефон").performClick()
            waitForText("Код действует ещё")
            // OK asks for a new code
            val first = RemoteControlRuntime.tvPairingSession.value!!
            key(KEYCODE_DPAD_CENTER)
            compose.waitUntil(5_000) { RemoteControlRuntime.tvPairingSession.value!!.secret != first.secret }
            val session = RemoteControlRuntime.tvPairingSession.value!!
            // The code is shown in groups of three characters, for example "123456" as "123 456".
            compose.onNodeWithText(session.code.chunked(3).joinToString(" ")).assertExists()
            val phone = MobileRemoteClient(ApplicationProvider.getApplicationContext(), {}, {})
            try {
                // The phone and TV run in one process, so the QR payload is pointed at loopback.
                phone.pairByQr(session.copy(host = "127.0.0.1").qrPayload!!).getOrThrow()
                waitForText("Устройство запомнено")
                compose.onNodeWithText("Телефон: ", substring = true).assertExists()
                key(KEYCODE_BACK)

                // newer progress from the phone is taken
                phone.sendCommand(RemoteCommand.OpenEpisode(1, 2, 50_000, 120_000, System.currentTimeMillis())).getOrThrow()
                waitForPlayer(1, 2)
                assertTrue(RemoteControlRuntime.tvPlayerState.value.positionMs >= 50_000)
                phone.sendCommand(RemoteCommand.TogglePlay).getOrThrow()
                waitRunning { !RemoteControlRuntime.tvPlayerState.value.isPlaying }
                phone.sendCommand(RemoteCommand.TogglePlay).getOrThrow()
                // Seeking to 112 s of 120 s reaches the credits; playback then runs to the end and
                // the autoplay countdown opens episode 3.
                phone.sendCommand(RemoteCommand.SeekTo(112_000)).getOrThrow()
                // the skip-credits button, once the controls that the seek opened have hidden
                waitRunning { compose.onAllNodesWithText("Следующая серия").fetchSemanticsNodes().isNotEmpty() }
                // the end brings the next-episode card; autoplay opens it when the countdown ends
                waitRunning { compose.onAllNodesWithText("Эпизод 3", substring = true).fetchSemanticsNodes().isNotEmpty() }
                waitForPlayer(1, 3)
                // Only episode 2 is in the history; episode 3 has just started.
                assertEquals(listOf(1 to 2), loadRecentEpisodes(prefs).map { it.season to it.episode })
            } finally {
                // The client is stopped even when a step fails, so its connection does not outlive
                // the test.
                phone.stop()
            }
        }
    }

    @Test
    fun mediaThatCannotLoadShowsTheErrorPanelWhoseRetryPlaysIt() {
        launchMenu().use {
            compose.onNodeWithText("СЕЗОН 1").performClick()
            waitForText("Ярмарка")
            standIn.close()
            compose.onNodeWithText("Ярмарка").performClick()
            waitRunning { compose.onAllNodesWithText("Не удалось загрузить серию").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Повторить").assertExists()
            compose.onNodeWithText("В меню").assertExists()
            standIn = CatalogStandIn().start()
            key(KEYCODE_DPAD_CENTER)
            waitForPlayer(1, 3)
        }
    }
}
