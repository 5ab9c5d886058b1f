/*
 * Runs the phone app end to end by launching MobileMainActivity under Robolectric. Catalog and
 * media come from a started CatalogStandIn, and a real TvRemoteServer listens on loopback. Every
 * test starts both in setUp and stops them in tearDown. The server's callbacks record the pairing
 * session and every command it receives, and they report tvState back to the phone, so a test can
 * both check what the phone sent and change what the TV claims to be playing. waitRunning pumps
 * the main looper while polling, because Compose effects and the app's delayed work only advance
 * when the looper does.
 */
package com.dallara.spplayer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallara.spplayer.host.HostSupport
import com.dallara.spplayer.stubs.CatalogStandIn
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone app's jobs, run from MobileMainActivity against the stand-in and a TV on loopback. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port-mdpi")
class PhoneAppTest {
    // Effects run on the main thread, as in the app.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = context.getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE)
    private lateinit var standIn: CatalogStandIn
    private lateinit var tv: TvRemoteServer
    private var session: TvPairingSession? = null
    /**
     * The TV server's callback appends to this list and the test reads it, both under
     * synchronized(received).
     */
    private val received = mutableListOf<RemoteCommand>()
    /**
     * The server's state callback reads this field on each call, so reassigning it changes what
     * the phone is told from then on.
     */
    private var tvState = RemotePlayerState()

    @Before
    fun setUp() {
        standIn = CatalogStandIn().start()
        HostSupport.forgetFileProviderRoots()
        // Permission is granted up front so that discovery starts without a prompt; the last test
        // denies it to make the sheet ask.
        shadowOf(context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // The callbacks capture the pairing session (its code and QR payload), record received
        // commands and report tvState.
        tv = TvRemoteServer(context, { session = it }, {}, { synchronized(received) { received += it } }, { tvState })
        tv.start()
    }

    @After
    fun tearDown() {
        tv.stop()
        standIn.close()
        RemoteControlRuntime.shutdown()
    }

    /**
     * Each poll advances the main looper by 50 ms, so posted and delayed work on Main runs while
     * the test waits, up to 15 s.
     */
    private fun waitRunning(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /** Taps the list entry with text, wherever the list has scrolled. */
    private fun tapEntry(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * This matches substrings in any number of nodes, so partial labels such as "0:2" also count.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitRunning { shown(text) }

    /**
     * Each test's launch waits until this episode title is on the menu before it goes on.
     */
    private fun launch(): ActivityScenario<MobileMainActivity> =
        ActivityScenario.launch(MobileMainActivity::class.java).also { waitForText("Первый день") }

    /** The header's text-less buttons: TV, history, settings. */
    private fun headerButton(index: Int) =
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true))[index]

    private fun openPairingSheetAndFindTheTv() {
        headerButton(0).performClick()
        waitForText("Код с экрана ТВ")
        // The TV server saves its id under this key, and handTvToDiscovery reports the TV to the
        // phone's discovery under that id.
        val tvId = context.getSharedPreferences("sp_remote_tv", Context.MODE_PRIVATE).getString("tvId", null)!!
        assertTrue(HostSupport.handTvToDiscovery(context, tvId))
        waitForText("Найден:")
    }

    @Test
    fun startShowsTheMenuAndAnEpisodePlaysOnThePhoneSavingProgressOnBack() {
        launch().use {
            assertTrue(shown("SOUTH PARK"))
            assertTrue(shown("Спецвыпуски · 2 выпусков"))
            assertEquals(RemoteClientState.Idle, RemoteControlRuntime.mobileClientState.value)
            assertNull(RemoteControlRuntime.tvPairingSession.value)

            tapEntry("Выборы")
            // The time label must start with "0:0" and loading must be over, so the two +10 taps
            // below start from the beginning.
            waitRunning { shown("0:0") && !shown("Загрузка") }
            compose.onNodeWithText("+10").performClick()
            compose.onNodeWithText("+10").performClick()
            waitForText("0:2")
            compose.onAllNodesWithContentDescription("Назад").onFirst().performClick()
            waitForText("Продолжить просмотр")
            // Leaving the player saves season 2, episode 2 and at least the 20 s skipped.
            assertEquals(2 to 2, prefs.getInt("lastSeason", 0) to prefs.getInt("lastEpisode", 0))
            assertTrue(prefs.getLong("lastPositionMs", 0) >= 20_000)
        }
    }

    @Test
    fun playerSeeksThroughItsBarAndAutoplayOpensTheNextEpisodeAtTheEnd() {
        launch().use {
            tapEntry("Ярмарка")
            waitRunning { !shown("Загрузка") && shown("2:00") }
            // Setting the bar to 0.98 seeks almost to the end, so playback finishes and autoplay
            // takes over.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.98f) }
            // season 1 ends with episode 3: the next one is season 2's first
            waitForText("Новый учитель")
            // The history holds only the episode that finished.
            assertEquals(listOf(1 to 3), loadRecentEpisodes(prefs).map { it.season to it.episode })
        }
    }

    @Test
    fun randomModePlaysTheEpisodeAgainWhenItDrawsTheOneThatPlays() {
        launch().use {
            tapEntry("Выборы")
            waitRunning { !shown("Загрузка") && shown("2:00") }
            // a catalog of this one episode: random mode can draw nothing else
            CatalogRuntime.replace(parseCatalog("""{"collections":[{"id":"2","type":"season","number":2,"episodes":[{"number":2}]}]}"""))
            // This counts every media request for that file, so a second load of the same episode
            // shows up as a higher count.
            val loads = { standIn.requests.count { it.endsWith("/media/2/2.mp4") } }
            val first = loads()
            // Tapping the order label switches to random mode before "Далее" asks for the next
            // episode.
            compose.onNodeWithText("По порядку").performClick()
            compose.onNodeWithText("Далее").performClick()
            waitRunning { loads() > first && !shown("Загрузка") && shown("2:00") }
            // The player reloaded the same episode and did not return to the menu.
            assertTrue(shown("Выборы") && !shown("SOUTH PARK"))
        }
    }

    @Test
    fun legacyProgressIsMigratedBeforeTheMenuReadsIt() {
        // Progress is stored under legacy season 30; the menu must show it already moved to
        // specials.
        prefs.edit().putInt("lastSeason", 30).putInt("lastEpisode", 1).putLong("lastPositionMs", 42_000)
            .putString("recentEpisodes", """[{"season":30,"episode":1,"positionMs":42000,"durationMs":120000}]""").commit()
        launch().use {
            waitForText("Спецвыпуски · Выпуск 1 · 0:42")
            tapEntry("Продолжить просмотр")
            waitRunning { !shown("Загрузка") && shown("0:4") }
            compose.onAllNodesWithContentDescription("Назад").onFirst().performClick()
            waitForText("Продолжить просмотр")
            // The history now holds SPECIALS_SEASON_KEY, and season 30 is gone from it.
            assertEquals(listOf(SPECIALS_SEASON_KEY to 1), loadRecentEpisodes(prefs).map { it.season to it.episode })
        }
    }

    @Test
    fun historyReopensAnEpisodeAndSettingsPersistAndCheckForUpdates() {
        // This progress is saved before launch, so the history screen has an entry to reopen.
        saveWatchProgress(prefs, mutableStateOf(WatchProgress(1, 1, 0)), mutableStateOf(emptyList()), 2, 3, 33_000, 120_000)
        launch().use {
            headerButton(1).performClick()
            waitForText("Остановился на 0:33")
            tapEntry("Остановился на 0:33")
            waitRunning { shown("Каток") && shown("2:00") }
            compose.onAllNodesWithContentDescription("Назад").onFirst().performClick()
            waitForText("Продолжить просмотр")

            headerButton(2).performClick()
            waitForText("Автопереход: вкл")
            compose.onNodeWithText("Автопереход: вкл").performClick()
            compose.onNodeWithText("После серии: по порядку").performClick()
            waitForText("Автопереход: выкл")
            // Autoplay defaults to true and randomMode to false, so both stored values show that
            // each tap was saved.
            assertEquals(false to true, prefs.getBoolean("autoplay", true) to prefs.getBoolean("randomMode", false))
            compose.onNodeWithText("Проверить обновления").performClick()
            waitForText("Версия 1.1 загружена")
            compose.onNodeWithText("Сбросить прогресс").performClick()
            // Resetting shows no text to wait for, so the test waits for Compose to be idle
            // instead.
            compose.waitForIdle()
            assertTrue(loadRecentEpisodes(prefs).isEmpty())
        }
    }

    @Test
    fun pairingSheetPairsByCodeAndQrReconnectsDisconnectsAndForgets() {
        launch().use { scenario ->
            openPairingSheetAndFindTheTv()
            // A code that no session has gives an error, and a correct code typed over it then
            // connects.
            compose.onNode(hasSetTextAction()).performTextInput("000000")
            compose.onNodeWithText("Подключиться").performClick()
            waitForText("Телевизор с таким кодом не найден")
            compose.onNode(hasSetTextAction()).performTextReplacement(session!!.code)
            compose.onNodeWithText("Подключиться").performClick()
            waitForText("Подключено:")

            // Disconnecting leaves the TV remembered. Reconnecting needs no code, and forgetting
            // clears it.
            compose.onNodeWithText("Отключиться").performClick()
            waitForText("Сохранён:")
            compose.onNodeWithText("Подключиться снова").performClick()
            waitForText("Подключено:")
            compose.onNodeWithText("Забыть телевизор").performClick()
            waitForText("Телевизор не подключён")

            // the QR code: the scanner's result pairs
            compose.onNodeWithText("Сканировать QR-код").performClick()
            scenario.onActivity { activity ->
                val scan = shadowOf(activity).nextStartedActivityForResult
                // The scanner's result is delivered by hand, with the session's host replaced by
                // loopback so that the phone can reach the test's server.
                shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", session!!.copy(host = "127.0.0.1").qrPayload))
            }
            waitForText("Подключено:")
            // closing the sheet stops discovery
            compose.onNodeWithText("Пульт").performClick()
            waitForText("Вверх")
            // After the sheet closes, no NSD discovery listener remains for the TV service type.
            assertTrue(shadowOf(context.getSystemService(Context.NSD_SERVICE) as android.net.nsd.NsdManager)
                .getDiscoveryListeners(TvRemoteServer.SERVICE_TYPE).isNullOrEmpty())
        }
    }

    @Test
    fun whileATvIsConnectedEpisodesOpenThereAndTheRemoteSendsEveryCommand() {
        saveWatchProgress(prefs, mutableStateOf(WatchProgress(1, 1, 0)), mutableStateOf(emptyList()), 1, 2, 44_000, 120_000)
        val savedAt = loadRecentEpisodes(prefs).single().updatedAt
        launch().use { scenario ->
            openPairingSheetAndFindTheTv()
            compose.onNode(hasSetTextAction()).performTextInput(session!!.code)
            compose.onNodeWithText("Подключиться").performClick()
            waitForText("Подключено:")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // A playing state is reported for the TV, so the menu offers "Сейчас на ТВ".
            tvState = RemotePlayerState(true, 2, 1, 30_000, 120_000, true, false, false, 1)
            waitForText("Сейчас на ТВ")

            // With a TV connected, continuing sends OpenEpisode carrying the saved 44_000, 120_000
            // and timestamp, and the remote opens instead of the player.
            tapEntry("Продолжить просмотр")
            waitForText("Вверх")
            for (label in listOf("Вверх", "Вниз", "Влево", "Вправо", "OK", "−10", "Пауза", "+10", "Далее")) {
                compose.onNodeWithText(label).performClick()
            }
            compose.onNodeWithText("Назад").performClick()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            // The TV should receive 12 commands in all: one OpenEpisode, one for each of the nine
            // buttons, Back and one seek.
            waitRunning { synchronized(received) { received.size } == 12 }
            // The bar at 0.5 arrives as SeekTo(60_000), half of 120_000.
            assertEquals(
                listOf(
                    RemoteCommand.OpenEpisode(1, 2, 44_000, 120_000, savedAt), RemoteCommand.NavigateUp,
                    RemoteCommand.NavigateDown, RemoteCommand.NavigateLeft, RemoteCommand.NavigateRight, RemoteCommand.Select,
                    RemoteCommand.SeekBy(-10_000), RemoteCommand.TogglePlay, RemoteCommand.SeekBy(10_000),
                    RemoteCommand.NextEpisode, RemoteCommand.Back, RemoteCommand.SeekTo(60_000)
                ),
                synchronized(received) { received.toList() }
            )

            // a TV that has gone away: the failure shows
            tv.stop()
            // With the server stopped, the next command fails and the sheet shows the connection
            // error.
            compose.onNodeWithText("Пауза").performClick()
            waitForText("Connection refused")
        }
    }

    @Test
    fun grantingThePermissionTheSheetAsksForReconnectsTheRememberedTv() {
        launch().use { scenario ->
            openPairingSheetAndFindTheTv()
            compose.onNode(hasSetTextAction()).performTextInput(session!!.code)
            compose.onNodeWithText("Подключиться").performClick()
            waitForText("Подключено:")
            compose.onNodeWithText("Отключиться").performClick()
            waitForText("Сохранён:")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()

            // The permission is denied after pairing, so opening the sheet with a remembered TV
            // must ask for it again.
            shadowOf(context).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
            headerButton(0).performClick()
            waitForText("Сохранён:")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), request.requestedPermissions.toList())
                shadowOf(context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
                // The result 0 is PackageManager.PERMISSION_GRANTED, and the remembered TV
                // reconnects without a code.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
            }
            waitForText("Подключено:")
        }
    }
}
