/*
 * Runs a small TCP server on the local network through which one mobile device at a time pairs
 * with the TV and then drives playback. start opens a socket on a free port, advertises it over
 * DNS-SD, and launches two coroutines: one accepts clients and the other replaces the six-digit
 * pairing session when it expires. Each connection carries one JSON line in and one JSON line out.
 * A successful pair request stores a fresh token in shared preferences, and the ping, state,
 * command and disconnect requests that follow must present that token. stop tears down everything
 * start set up.
 */
package com.dallara.spplayer

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Callbacks can fire on IO-dispatcher threads from the accept and refresh coroutines, as well as
 * on the thread that calls start, stop or refreshPairingSession.
 */
class TvRemoteServer(
    context: Context,
    private val onPairingSessionChanged: (TvPairingSession?) -> Unit,
    private val onPairedDeviceChanged: (PairedRemoteDevice?) -> Unit,
    private val onRemoteCommand: (RemoteCommand) -> Unit,
    private val getPlayerState: () -> RemotePlayerState
) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("sp_remote_tv", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the accept loop, the
     * refresh loop or other clients.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * A non-null value means the server is running; start checks it to avoid opening a second
     * socket.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Null before start and after stop; the refresh loop treats null the same as an expired
     * session.
     */
    private var currentPairingSession: TvPairingSession? = null
    private var pairingRefreshJob: Job? = null
    /**
     * Atomic because concurrent client coroutines increment it; it goes back to zero whenever a
     * new session is issued.
     */
    private val pairingCodeAttempts = AtomicInteger(0)
    private var registrationListener: NsdManager.RegistrationListener? = null

    /**
     * Generated once and persisted, so the advertised service name and the replies keep the same
     * id across restarts.
     */
    private val tvId: String by lazy {
        prefs.getString("tvId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("tvId", it).apply()
        }
    }

    private val tvName: String
        get() = "South Park — ${Build.MODEL.trim().ifBlank { "Android TV" }}"

    fun start() {
        if (serverSocket != null) return

        val socket = runCatching {
            // Port 0 lets the OS pick any free port; the chosen port is then published both
            // through NSD and in the pairing session.
            ServerSocket(0)
        }.getOrNull()

        if (socket == null) {
            // A failed bind is reported as having no pairing session, and nothing else is started.
            onPairingSessionChanged(null)
            return
        }

        serverSocket = socket
        registerNsdService(socket.localPort)
        onPairedDeviceChanged(loadPairedDevice())
        // The session is created before the accept loop starts, so the first pair request never
        // finds it null.
        refreshPairingSession()
        startAcceptLoop()
        startPairingRefreshLoop()
    }

    /**
     * Does nothing before start. nextInt(1_000_000) yields 0..999999, padded so that 4271 becomes
     * "004271". The 24-byte secret encodes to 32 characters. host may be null when no usable IPv4
     * address exists.
     */
    fun refreshPairingSession() {
        val socket = serverSocket ?: return
        val session = TvPairingSession(
            code = SecureRandom().nextInt(1_000_000).toString().padStart(6, '0'),
            secret = generateSecureToken(byteCount = 24),
            host = findLocalIpv4Address(),
            port = socket.localPort,
            expiresAt = System.currentTimeMillis() + PAIRING_LIFETIME_MS
        )
        // A new code gets the full allowance of MAX_PAIRING_CODE_ATTEMPTS tries.
        pairingCodeAttempts.set(0)
        currentPairingSession = session
        onPairingSessionChanged(session)
    }

    // Checks once a second and issues a new pairing code after the current one expires.
    private fun startPairingRefreshLoop() {
        pairingRefreshJob?.cancel()
        pairingRefreshJob = scope.launch {
            while (isActive) {
                delay(1_000)
                val session = currentPairingSession
                // Expiry is noticed at most about one second late.
                if (session == null || System.currentTimeMillis() >= session.expiresAt) {
                    refreshPairingSession()
                }
            }
        }
    }

    private fun startAcceptLoop() {
        scope.launch {
            val socket = serverSocket ?: return@launch
            while (isActive && !socket.isClosed) {
                // accept failures, including the one caused by stop closing the socket, give null;
                // the loop then re-checks isClosed and exits or retries.
                val client = runCatching { socket.accept() }.getOrNull() ?: continue
                // Each client runs in its own child coroutine, so a slow client does not hold up
                // accepting the next one.
                launch {
                    handleClient(client)
                }
            }
        }
    }

    private fun handleClient(socket: Socket) {
        // Exactly one request is served per connection; use closes the socket once the handler
        // returns.
        socket.use { client ->
            client.soTimeout = 7_000

            val reader = BufferedReader(InputStreamReader(client.getInputStream()))
            val writer = PrintWriter(client.getOutputStream(), true)
            // A client that closes the connection without sending a line gets no reply.
            val rawRequest = reader.readLine() ?: return

            val request = runCatching { JSONObject(rawRequest) }.getOrNull()
            if (request == null) {
                writer.println(errorResponse("Некорректный запрос"))
                return
            }

            // A missing type field reads as an empty string and falls through to the
            // unknown-command reply.
            when (request.optString("type")) {
                "pair" -> handlePairRequest(request, writer)
                "ping" -> handlePingRequest(request, writer)
                "state" -> handleStateRequest(request, writer)
                "command" -> handleCommandRequest(request, writer)
                "disconnect", "forget" -> handleDisconnectRequest(request, writer)
                else -> writer.println(errorResponse("Неизвестная команда"))
            }
        }
    }

    private fun handlePairRequest(request: JSONObject, writer: PrintWriter) {
        val session = currentPairingSession
        // An expired session rejects the request before either credential is examined.
        if (session == null || System.currentTimeMillis() >= session.expiresAt) {
            writer.println(errorResponse("Код подключения истёк"))
            return
        }

        // Because of short-circuiting, a blank code does not consume an attempt.
        val submittedCode = request.optString("code")
        val submittedSecret = request.optString("secret")
        // Each code counts as a try; past MAX_PAIRING_CODE_ATTEMPTS the code is refused until a new one
        // is issued.
        val codeMatches = submittedCode.isNotBlank() &&
            pairingCodeAttempts.incrementAndGet() <= MAX_PAIRING_CODE_ATTEMPTS &&
            submittedCode == session.code
        // Checking the secret does not touch the attempt counter; a match on either the code or
        // the secret is enough to pair.
        val secretMatches = submittedSecret.isNotBlank() && submittedSecret == session.secret

        if (!codeMatches && !secretMatches) {
            writer.println(errorResponse("Неверный код подключения"))
            return
        }

        // A missing deviceId is replaced by a random UUID, so the stored device always has an id.
        val deviceId = request.optString("deviceId").ifBlank { UUID.randomUUID().toString() }
        val deviceName = request.optString("deviceName").ifBlank { "Мобильное устройство" }
        // 32 random bytes encode to a 43-character token.
        val token = generateSecureToken(byteCount = 32)
        val pairedDevice = PairedRemoteDevice(
            deviceId = deviceId,
            deviceName = deviceName,
            token = token,
            pairedAt = System.currentTimeMillis()
        )
        // Overwrites any earlier device, so that device's token no longer passes isKnownToken.
        savePairedDevice(pairedDevice)
        onPairedDeviceChanged(pairedDevice)

        writer.println(
            JSONObject()
                .put("type", "paired")
                .put("tvId", tvId)
                .put("tvName", tvName)
                .put("token", token)
                .toString()
        )

        // A new session is issued so the code or secret just used cannot pair a second time.
        refreshPairingSession()
    }

    private fun handlePingRequest(request: JSONObject, writer: PrintWriter) {
        if (!isKnownToken(request.optString("token"))) {
            writer.println(errorResponse("Устройство не привязано"))
            return
        }

        writer.println(
            JSONObject()
                .put("type", "pong")
                .put("tvId", tvId)
                .put("tvName", tvName)
                .toString()
        )
    }

    private fun handleStateRequest(request: JSONObject, writer: PrintWriter) {
        if (!isKnownToken(request.optString("token"))) {
            writer.println(errorResponse("Устройство не привязано"))
            return
        }

        // getPlayerState is called on the IO thread that is handling this client.
        val state = getPlayerState()
        writer.println(
            JSONObject()
                .put("type", "playerState")
                .put("isActive", state.isActive)
                .put("season", state.season)
                .put("episode", state.episode)
                .put("positionMs", state.positionMs)
                .put("durationMs", state.durationMs)
                .put("isPlaying", state.isPlaying)
                .put("isLoading", state.isLoading)
                .put("hasError", state.hasError)
                .put("updatedAt", state.updatedAt)
                .toString()
        )
    }

    private fun handleDisconnectRequest(request: JSONObject, writer: PrintWriter) {
        if (!isKnownToken(request.optString("token"))) {
            writer.println(errorResponse("Устройство не привязано"))
            return
        }

        // Removing the stored device invalidates its token at once. Both "disconnect" and "forget"
        // arrive here, and the reply always says "disconnect".
        prefs.edit().remove("pairedDevice").apply()
        onPairedDeviceChanged(null)
        writer.println(
            JSONObject()
                .put("type", "ok")
                .put("command", "disconnect")
                .toString()
        )
        // A fresh code is issued so that another device can pair next.
        refreshPairingSession()
    }

    private fun handleCommandRequest(request: JSONObject, writer: PrintWriter) {
        if (!isKnownToken(request.optString("token"))) {
            writer.println(errorResponse("Устройство не привязано"))
            return
        }

        val command = when (request.optString("command")) {
            "navigateUp" -> RemoteCommand.NavigateUp
            "navigateDown" -> RemoteCommand.NavigateDown
            "navigateLeft" -> RemoteCommand.NavigateLeft
            "navigateRight" -> RemoteCommand.NavigateRight
            "select" -> RemoteCommand.Select
            "back" -> RemoteCommand.Back
            "togglePlay" -> RemoteCommand.TogglePlay
            "nextEpisode" -> RemoteCommand.NextEpisode
            "openEpisode" -> {
                val season = request.optInt("season", 0)
                val episode = request.optInt("episode", 0)
                // Only the episode number is validated; season defaults to 0 when absent and is
                // passed through unchecked.
                if (episode <= 0) {
                    writer.println(errorResponse("Некорректный номер серии"))
                    return
                } else {
                    RemoteCommand.OpenEpisode(
                        season = season,
                        episode = episode,
                        resumePositionMs = request.optLong("resumePositionMs", 0L),
                        resumeDurationMs = request.optLong("resumeDurationMs", 0L),
                        resumeUpdatedAt = request.optLong("resumeUpdatedAt", 0L)
                    )
                }
            }
            "seekBy" -> RemoteCommand.SeekBy(
                offsetMs = request.optLong("offsetMs", 0L).coerceIn(-10 * 60_000L, 10 * 60_000L)
            )
            "seekTo" -> RemoteCommand.SeekTo(
                positionMs = request.optLong("positionMs", 0L).coerceAtLeast(0L)
            )
            else -> {
                writer.println(errorResponse("Неизвестная команда пульта"))
                return
            }
        }

        // The command is handed over before the reply is written, and the reply echoes the raw
        // command name.
        onRemoteCommand(command)
        writer.println(
            JSONObject()
                .put("type", "ok")
                .put("command", request.optString("command"))
                .toString()
        )
    }

    /**
     * Stored as one JSON string under "pairedDevice", the same key that loadPairedDevice and
     * isKnownToken read.
     */
    private fun savePairedDevice(device: PairedRemoteDevice) {
        val value = JSONObject()
            .put("deviceId", device.deviceId)
            .put("deviceName", device.deviceName)
            .put("token", device.token)
            .put("pairedAt", device.pairedAt)
            .toString()
        prefs.edit().putString("pairedDevice", value).apply()
    }

    /**
     * Bad JSON or a missing deviceId, deviceName or token gives null; a missing pairedAt defaults
     * to 0.
     */
    private fun loadPairedDevice(): PairedRemoteDevice? {
        val raw = prefs.getString("pairedDevice", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            PairedRemoteDevice(
                deviceId = json.getString("deviceId"),
                deviceName = json.getString("deviceName"),
                token = json.getString("token"),
                pairedAt = json.optLong("pairedAt", 0L)
            )
        }.getOrNull()
    }

    /**
     * Reads preferences on every call, so pairing or disconnecting takes effect on the very next
     * request. A blank token never matches.
     */
    private fun isKnownToken(token: String): Boolean {
        if (token.isBlank()) return false
        val raw = prefs.getString("pairedDevice", null) ?: return false
        return runCatching { JSONObject(raw).optString("token") == token }.getOrDefault(false)
    }

    private fun registerNsdService(port: Int) {
        val serviceInfo = NsdServiceInfo().apply {
            // The service name uses the first 8 characters of tvId; the TXT attributes carry the
            // full id and the display name.
            serviceName = "SPPlayer-${tvId.take(8)}"
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("tvId", tvId)
            setAttribute("tvName", tvName)
        }

        // Registration results are not acted upon.
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        }
        registrationListener = listener
        // Registration errors, whether thrown or reported to the listener, are ignored.
        runCatching {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    private fun errorResponse(message: String): String {
        return JSONObject()
            .put("type", "error")
            .put("message", message)
            .toString()
    }

    private fun generateSecureToken(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        // URL-safe alphabet with no padding and no line breaks, so the token can go into JSON and
        // URLs unchanged.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Returns the first IPv4 address in enumeration order that sits on an up, non-loopback
     * interface and is neither loopback nor link-local. Returns null if there is no such address
     * or the enumeration throws.
     */
    private fun findLocalIpv4Address(): String? {
        return runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces != null && interfaces.hasMoreElements()) {
                val network = interfaces.nextElement()
                if (!network.isUp || network.isLoopback) continue
                val addresses = network.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                        return address.hostAddress
                    }
                }
            }
            null
        }.getOrNull()
    }

    fun stop() {
        pairingRefreshJob?.cancel()
        pairingRefreshJob = null
        registrationListener?.let { listener ->
            runCatching { nsdManager.unregisterService(listener) }
        }
        registrationListener = null
        // Closing the socket makes the pending accept fail, which ends the accept loop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        currentPairingSession = null
        // Listeners are told that no pairing session exists until start runs again.
        onPairingSessionChanged(null)
        // The scope stays usable, so start() can run the loops again.
        scope.coroutineContext.cancelChildren()
    }

    companion object {
        /**
         * Public so that discovery code elsewhere can look up the same DNS-SD type.
         */
        const val SERVICE_TYPE = "_spplayer._tcp."
        /**
         * Ten minutes, that is 600000 ms.
         */
        private const val PAIRING_LIFETIME_MS = 10 * 60_000L
        private const val MAX_PAIRING_CODE_ATTEMPTS = 5
    }
}
