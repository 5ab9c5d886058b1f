package com.dallara.spplayer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallara.spplayer.host.HostSupport
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The TV (RemoteControlRuntime as the TV, so its TvRemoteServer) and a phone (MobileRemoteClient) on
 * loopback; the test plays the LAN's part in NSD by handing the phone the service the TV registered.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Hold the latest values the phone reported through its callbacks.
     */
    private var phoneState: RemoteClientState = RemoteClientState.Idle
    private var phoneTvs: List<DiscoveredTv> = emptyList()
    private lateinit var phone: MobileRemoteClient

    @Before
    fun setUp() {
        // Starts the TV side. Its pairing session supplies the code, port and QR payload the tests
        // use.
        RemoteControlRuntime.initialize(context, isTv = true)
        phone = MobileRemoteClient(context, onDiscoveredTvsChanged = { phoneTvs = it }, onStateChanged = { phoneState = it })
    }

    @After
    fun tearDown() {
        phone.stop()
        RemoteControlRuntime.shutdown()
    }

    /**
     * The !! fails the test if the runtime has no pairing session.
     */
    private fun session(): TvPairingSession = RemoteControlRuntime.tvPairingSession.value!!

    /** Hands the phone's discovery the TV's registered service, resolved to 127.0.0.1. */
    private fun discoverTv() {
        phone.startDiscovery()
        // The TV side must already have stored its tvId here; the !! fails the test otherwise.
        val tvId = context.getSharedPreferences("sp_remote_tv", Context.MODE_PRIVATE).getString("tvId", null)!!
        assertTrue(HostSupport.handTvToDiscovery(context, tvId))
    }

    /**
     * Each call opens a new connection to the session's port and sends one line, which autoflush
     * writes at once. It then parses the single-line reply.
     */
    private fun exchange(request: String): JSONObject = Socket("127.0.0.1", session().port).use { socket ->
        PrintWriter(socket.getOutputStream(), true).println(request)
        JSONObject(BufferedReader(InputStreamReader(socket.getInputStream())).readLine())
    }

    @Test
    fun phonePairsByCodeSendsCommandsReadsStateDisconnectsReconnectsAndForgets() = runBlocking {
        discoverTv()
        // Exactly one TV is found, on the port its session listens on.
        assertEquals(1, phoneTvs.size)
        assertEquals(session().port, phoneTvs.single().port)

        val tv = phone.pairByCode(session().code).getOrThrow()
        assertEquals(RemoteClientState.Connected(tv), phoneState)
        assertEquals(tv.token, RemoteControlRuntime.pairedRemoteDevice.value?.token)

        // Started undispatched, so the wait on tvCommands is in place before the command is sent.
        // The timeout fails the test instead of hanging.
        val arrived = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { RemoteControlRuntime.tvCommands.first() }
        }
        // Every field, the resume ones included, must arrive unchanged for the equality to hold.
        val open = RemoteCommand.OpenEpisode(2, 3, resumePositionMs = 61_000, resumeDurationMs = 1_300_000, resumeUpdatedAt = 42)
        phone.sendCommand(open).getOrThrow()
        assertEquals(open, arrived.await())
        val seek = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { RemoteControlRuntime.tvCommands.first() }
        }
        phone.sendCommand(RemoteCommand.SeekBy(-10_000)).getOrThrow()
        assertEquals(RemoteCommand.SeekBy(-10_000), seek.await())

        val playing = RemotePlayerState(true, 2, 3, 65_000, 1_300_000, true, false, false, 1234)
        RemoteControlRuntime.updateTvPlayerState(playing)
        // The phone reads back exactly the state set on the TV.
        assertEquals(playing, phone.getPlayerState().getOrThrow())

        // Disconnect keeps the TV remembered but refuses commands until reconnect.
        phone.disconnect().getOrThrow()
        assertEquals(RemoteClientState.Remembered(tv), phoneState)
        assertTrue(phone.sendCommand(RemoteCommand.TogglePlay).isFailure)
        phone.reconnect().getOrThrow()
        assertEquals(RemoteClientState.Connected(tv), phoneState)
        phone.sendCommand(RemoteCommand.TogglePlay).getOrThrow()

        // Forget clears both sides, so the TV answers the old token with the same refusal an
        // unknown token gets.
        phone.forget().getOrThrow()
        assertEquals(RemoteClientState.Idle, phoneState)
        assertNull(RemoteControlRuntime.pairedRemoteDevice.value)
        // the TV no longer knows the token
        assertEquals("Устройство не привязано", fetchPlayerState(tv).exceptionOrNull()?.message)
    }

    @Test
    fun phonePairsByTheSessionsQrPayload() = runBlocking {
        val payload = session().copy(host = "127.0.0.1").qrPayload!!
        val tv = phone.pairByQr(payload).getOrThrow()
        assertEquals(RemoteClientState.Connected(tv), phoneState)
        assertEquals(tv.token, RemoteControlRuntime.pairedRemoteDevice.value?.token)
        pingTv(tv).getOrThrow()
    }

    @Test
    fun pairingIsRefusedForBadOrReplacedCodesAndForeignQrCodes() = runBlocking {
        // Five digits fail the format check; six digits before any discovery fail as not found.
        assertEquals("Код должен содержать 6 цифр", phone.pairByCode("12345").exceptionOrNull()?.message)
        assertTrue(phone.pairByCode("123456").exceptionOrNull()?.message!!.startsWith("Телевизор не найден"))

        discoverTv()
        val old = session()
        // The next code up, wrapped and padded to six digits: 000123 gives 000124 and 999999 gives
        // 000000, so it never matches the shown code.
        val wrong = ((old.code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals("Телевизор с таким кодом не найден", phone.pairByCode(wrong).exceptionOrNull()?.message)
        assertEquals(RemoteClientState.Error("Телевизор с таким кодом не найден"), phoneState)
        // a code takes five tries: after four more wrong ones the code shown is refused too
        repeat(4) { phone.pairByCode(wrong) }
        // With five wrong tries used, the correct code fails as well.
        assertTrue(phone.pairByCode(old.code).isFailure)

        // a code or QR code that has been replaced by a new one no longer pairs
        RemoteControlRuntime.refreshTvPairing()
        assertTrue(session().secret != old.secret)
        assertTrue(phone.pairByCode(old.code).isFailure || old.code == session().code)
        assertEquals(
            "Неверный код подключения",
            phone.pairByQr(old.copy(host = "127.0.0.1").qrPayload!!).exceptionOrNull()?.message
        )
        // A foreign link and a payload carrying only a host are refused with different messages.
        assertEquals("Это не QR-код South Park TV", phone.pairByQr("https://elsewhere.example/x").exceptionOrNull()?.message)
        assertEquals(
            "QR-код повреждён или устарел",
            phone.pairByQr("https://remote.example/connect?host=127.0.0.1").exceptionOrNull()?.message
        )
        // None of the refused attempts left a device paired.
        assertNull(RemoteControlRuntime.pairedRemoteDevice.value)
        // the new code takes its own tries
        val tv = phone.pairByCode(session().code).getOrThrow()
        assertEquals(tv.token, RemoteControlRuntime.pairedRemoteDevice.value?.token)
    }

    @Test
    fun tvServerStoppedAndStartedAgainTakesConnections() = runBlocking {
        var restarted: TvPairingSession? = null
        // A separate server. The first callback stores each session it is given, so restarted
        // holds the one from the second start; the !! fails if none came.
        val server = TvRemoteServer(context, { restarted = it }, {}, {}, { RemotePlayerState() })
        server.start()
        server.stop()
        server.start()
        phone.pairByQr(restarted!!.copy(host = "127.0.0.1").qrPayload!!).getOrThrow()
        server.stop()
    }

    @Test
    fun tvAnswersErrorsForUnknownTokensBadJsonAndUnknownCommands() = runBlocking {
        // A token the TV never issued, sent to the live session's port.
        val stranger = PairedTv("tv", "TV", "127.0.0.1", session().port, token = "not-a-token")
        assertEquals("Устройство не привязано", pingTv(stranger).exceptionOrNull()?.message)
        assertEquals("Устройство не привязано", sendCommandToTv(stranger, RemoteCommand.Select).exceptionOrNull()?.message)
        // Bad JSON and an unknown request type get different error messages.
        assertEquals("Некорректный запрос", exchange("{not json").getString("message"))
        assertEquals("Неизвестная команда", exchange("""{"type":"dance"}""").getString("message"))

        val tv = phone.pairByQr(session().copy(host = "127.0.0.1").qrPayload!!).getOrThrow()
        // JSONObject.put changes this one object and returns it, so keys from earlier requests
        // stay in later ones. The seekBy request still carries season and episode.
        val command = JSONObject().put("type", "command").put("token", tv.token)
        assertEquals("Неизвестная команда пульта", exchange(command.put("command", "dance").toString()).getString("message"))
        // Episode 0 is rejected, while season 0 is accepted.
        assertEquals(
            "Некорректный номер серии",
            exchange(command.put("command", "openEpisode").put("season", 1).put("episode", 0).toString()).getString("message")
        )
        // the specials (key 0) open like any season
        assertEquals("ok", exchange(command.put("command", "openEpisode").put("season", 0).put("episode", 1).toString()).getString("type"))
        // a seek is clamped to ten minutes either way
        val arrived = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { RemoteControlRuntime.tvCommands.first() }
        }
        // An hour's offset, 3 600 000 ms, arrives as 600 000.
        assertEquals("ok", exchange(command.put("command", "seekBy").put("offsetMs", 3_600_000).toString()).getString("type"))
        assertEquals(RemoteCommand.SeekBy(600_000), arrived.await())
    }
}
