/*
 * Finds TVs on the local network over DNS-SD and pairs with one by a six-digit code or a QR
 * payload. It keeps the paired TV in private shared preferences and reports progress through two
 * callbacks: one for the discovered list and one for the client state. Discovery puts found
 * services into a queue that is resolved one at a time. Each resolved service updates the list,
 * and when its TV id matches the paired TV it refreshes the stored address. The paired TV,
 * `connected` and `temporarilyDisconnected` are shared state that publishCurrentState reads to
 * choose Idle, Connected or Remembered.
 */
package com.dallara.spplayer

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.provider.Settings
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Callbacks can be called from IO dispatcher threads (for example through the reconnect launched
 * in init), not only from the caller's thread.
 */
class MobileRemoteClient(
    context: Context,
    private val onDiscoveredTvsChanged: (List<DiscoveredTv>) -> Unit,
    internal val onStateChanged: (RemoteClientState) -> Unit,
) {
    /**
     * Holds the application context rather than the passed one, so the client does not keep a
     * shorter-lived context alive.
     */
    private val appContext = context.applicationContext
    internal val prefs = appContext.getSharedPreferences("sp_remote_mobile", Context.MODE_PRIVATE)
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Insertion-ordered map from NSD service name to the TV it resolved to. It is guarded by its
     * own monitor because resolve and loss callbacks and pairByCode use it.
     */
    private val discoveredTvs = linkedMapOf<String, DiscoveredTv>()
    /**
     * Services waiting for resolveService. It and `resolving` are guarded by this queue's monitor.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * SupervisorJob lets one failing child fail without cancelling the others; stop cancels only
     * the children, so the scope stays usable.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Non-null while discovery runs; startDiscovery returns early when it is set.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * True while one resolveService call is in flight.
     */
    private var resolving = false
    internal var pairedTv: PairedTv? = null

    internal var connected = false
    /**
     * Persisted under "remoteTemporarilyDisconnected". While true, commands and state queries are
     * refused and a resolved paired TV is not revalidated.
     */
    internal var temporarilyDisconnected = false

    /**
     * Computed once per client instance; the timestamp fallback is not stored, so it differs
     * between instances.
     */
    internal val deviceId: String by lazy {
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "android-${System.currentTimeMillis()}"
    }

    /**
     * Recomputed on every read. For example, manufacturer "Google" and model "Pixel 7" give
     * "Google Pixel 7"; a blank result falls back to the fixed label.
     */
    internal val deviceName: String
        get() = listOfNotNull(Build.MANUFACTURER, Build.MODEL)
            .joinToString(" ")
            .trim()
            .ifBlank { "Android-смартфон" }

    /**
     * Restores a saved pairing and announces Remembered first. Unless the user disconnected, it
     * reconnects in the background, which starts discovery if the direct ping fails.
     */
    init {
        pairedTv = loadPairedTv()
        temporarilyDisconnected = prefs.getBoolean("remoteTemporarilyDisconnected", false)
        pairedTv?.let {
            onStateChanged(RemoteClientState.Remembered(it))
            if (!temporarilyDisconnected) scope.launch { reconnect() }
        }
    }

    /**
     * Clears the previous list so entries from an earlier search do not survive. A paired TV stays
     * shown as Remembered while searching.
     */
    fun startDiscovery() {
        if (discoveryListener != null) return
        synchronized(discoveredTvs) { discoveredTvs.clear() }
        onDiscoveredTvsChanged(emptyList())
        pairedTv?.let { onStateChanged(RemoteClientState.Remembered(it)) }
            ?: onStateChanged(RemoteClientState.Discovering)
        val listener = object : NsdManager.DiscoveryListener {
            // Clearing the listener lets startDiscovery be retried. With a paired TV the state
            // falls back to Remembered instead of an error.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                discoveryListener = null
                pairedTv?.let {
                    connected = false
                    onStateChanged(RemoteClientState.Remembered(it))
                } ?: onStateChanged(RemoteClientState.Error("Не удалось запустить поиск телевизора"))
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                discoveryListener = null
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Only an exact match with SERVICE_TYPE is resolved.
                if (serviceInfo.serviceType != SERVICE_TYPE) return
                enqueueResolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val serviceName = serviceInfo.serviceName
                // A lost service carries its name only, so the list is keyed by service name.
                onDiscoveredTvsChanged(synchronized(discoveredTvs) {
                    discoveredTvs.remove(serviceName)
                    discoveredTvs.values.toList()
                })
            }

            override fun onDiscoveryStopped(serviceType: String) {
                // Rebuilds the state from the flags, since discovery no longer drives it.
                publishCurrentState()
            }
        }
        discoveryListener = listener
        // If discoverServices throws, the listener is cleared so a later call can retry.
        runCatching { nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                discoveryListener = null
                onStateChanged(RemoteClientState.Error("Ошибка поиска устройств в локальной сети"))
            }
    }

    /**
     * resolveNext runs while this lock is held; JVM monitors are reentrant, so its own
     * synchronized block does not block. A new chain starts only when none is in flight.
     */
    private fun enqueueResolve(serviceInfo: NsdServiceInfo) {
        synchronized(resolveQueue) {
            resolveQueue.addLast(serviceInfo)
            if (!resolving) resolveNext()
        }
    }

    // Services are resolved one at a time; each callback starts the next one from the queue.
    private fun resolveNext() {
        // An empty queue clears `resolving` and ends the chain.
        val service = synchronized(resolveQueue) {
            if (resolveQueue.isEmpty()) {
                resolving = false
                return
            }
            resolving = true
            resolveQueue.removeFirst()
        }
        // Called outside the lock, so enqueueResolve is not held up while the platform resolves.
        nsdManager.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // A failed service is skipped and the chain continues.
                synchronized(resolveQueue) { resolving = false }
                resolveNext()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // A service without a host is not listed, but the queue still advances below.
                val host = serviceInfo.host?.hostAddress
                if (!host.isNullOrBlank()) {
                    // Takes the TXT attribute when present and non-blank. For example, tvId=abc
                    // gives "abc"; with no attribute, the service name "Living room" is used.
                    val tvId = serviceInfo.attributes["tvId"]
                        ?.toString(Charsets.UTF_8)
                        ?.takeIf { it.isNotBlank() }
                        ?: serviceInfo.serviceName
                    val tvName = serviceInfo.attributes["tvName"]
                        ?.toString(Charsets.UTF_8)
                        ?.takeIf { it.isNotBlank() }
                        ?: "South Park TV"
                    val discovered = DiscoveredTv(tvId, tvName, host, serviceInfo.port)
                    // Keyed by service name, so resolving the same service again replaces its
                    // entry.
                    onDiscoveredTvsChanged(synchronized(discoveredTvs) {
                        discoveredTvs[serviceInfo.serviceName] = discovered
                        discoveredTvs.values.toList()
                    })

                    pairedTv?.let { paired ->
                        if (paired.tvId == tvId) {
                            // copy keeps the stored token and replaces only the name and address
                            // the TV now advertises.
                            val updated = paired.copy(
                                tvName = tvName,
                                host = host,
                                port = serviceInfo.port,
                            )
                            pairedTv = updated
                            savePairedTv(updated)
                            // While temporarily disconnected, only the new address is saved and
                            // shown as Remembered, without contacting the TV.
                            if (!temporarilyDisconnected) scope.launch { validateUpdatedTv(this@MobileRemoteClient, updated) }
                            else {
                                connected = false
                                onStateChanged(RemoteClientState.Remembered(updated))
                            }
                        }
                    }
                }
                // Runs whether or not a host was found, so one bad service never stalls the queue.
                synchronized(resolveQueue) { resolving = false }
                resolveNext()
            }
        })
    }

    /**
     * Keeps digits only, then the first six: "12-34 56 7" becomes "123456", while "12 34" gives
     * "1234" and fails. Each candidate from a snapshot of the list is tried in order, and the
     * first success is returned.
     */
    suspend fun pairByCode(code: String): Result<PairedTv> {
        val cleanCode = code.filter(Char::isDigit).take(6)
        if (cleanCode.length != 6) {
            return Result.failure(IllegalArgumentException("Код должен содержать 6 цифр"))
        }

        val candidates = synchronized(discoveredTvs) { discoveredTvs.values.toList() }
        if (candidates.isEmpty()) {
            return Result.failure(
                IllegalStateException("Телевизор не найден. Проверь, что оба устройства в одной Wi-Fi-сети")
            )
        }

        onStateChanged(RemoteClientState.Connecting)
        for (candidate in candidates) {
            // Each failed attempt already emits Error through sendPairRequest before the next
            // candidate is tried.
            val paired = sendPairRequest(candidate, code = cleanCode, secret = null)
            if (paired.isSuccess) return paired
        }

        val error = IllegalStateException("Телевизор с таким кодом не найден")
        onStateChanged(RemoteClientState.Error(error.message ?: "Ошибка подключения"))
        return Result.failure(error)
    }

    /**
     * Accepts either the custom-scheme form with host "pair" or the https form on one fixed host
     * with path "/connect". Both need host, a numeric port and a secret.
     */
    suspend fun pairByQr(payload: String): Result<PairedTv> {
        val uri = runCatching { Uri.parse(payload) }.getOrNull()
        val isLegacyQr = uri?.scheme == "spplayer" && uri.host == "pair"
        val isWebPairQr = uri?.scheme == "https" &&
            uri.host == "remote.example" &&
            uri.path == "/connect"
        if (!isLegacyQr && !isWebPairQr) {
            return Result.failure(IllegalArgumentException("Это не QR-код South Park TV"))
        }
        val host = uri?.getQueryParameter("host")
        // A non-numeric port becomes null and is reported as a damaged code.
        val port = uri?.getQueryParameter("port")?.toIntOrNull()
        val secret = uri?.getQueryParameter("secret")
        if (host.isNullOrBlank() || port == null || secret.isNullOrBlank()) {
            return Result.failure(IllegalArgumentException("QR-код повреждён или устарел"))
        }

        onStateChanged(RemoteClientState.Connecting)
        // The tvId is left empty; only the address and the secret come from the QR code.
        return sendPairRequest(
            DiscoveredTv(tvId = "", tvName = "South Park TV", host = host, port = port),
            code = null,
            secret = secret,
        )
    }

    private suspend fun sendPairRequest(
        tv: DiscoveredTv,
        code: String?,
        secret: String?,
    ): Result<PairedTv> = withContext(Dispatchers.IO) {
        // Success stops discovery, which also republishes the state from the flags.
        SendPairRequest(tv, this@MobileRemoteClient, code, secret).invoke(this)
            .onSuccess { stopDiscovery() }
            .onFailure {
                connected = false
                onStateChanged(RemoteClientState.Error(it.message ?: "Ошибка подключения"))
            }
    }

    internal fun savePairedTv(tv: PairedTv) {
        // Stored as JSON under "pairedTv" with the keys loadPairedTv reads back; apply writes
        // asynchronously.
        prefs.edit()
            .putString(
                "pairedTv",
                JSONObject()
                    .put("tvId", tv.tvId)
                    .put("tvName", tv.tvName)
                    .put("host", tv.host)
                    .put("port", tv.port)
                    .put("token", tv.token)
                    .toString()
            )
            .apply()
    }

    suspend fun sendCommand(command: RemoteCommand): Result<Unit> {
        // Falls back to the stored pairing when the field is null and caches it.
        val paired = pairedTv ?: loadPairedTv()?.also { pairedTv = it }
            ?: return Result.failure(IllegalStateException("Телевизор не подключён"))
        if (temporarilyDisconnected) {
            return Result.failure(IllegalStateException("Сначала подключитесь к сохранённому телевизору"))
        }
        return withContext(Dispatchers.IO) { sendCommandToTv(paired, command) }
    }

    /**
     * Keeps the pairing but persists the disconnected flag, so init will not reconnect
     * automatically next time. Succeeds even with nothing paired.
     */
    suspend fun disconnect(): Result<Unit> {
        val paired = pairedTv ?: loadPairedTv()?.also { pairedTv = it }
            ?: return Result.success(Unit)
        temporarilyDisconnected = true
        connected = false
        prefs.edit().putBoolean("remoteTemporarilyDisconnected", true).apply()
        stopDiscovery()
        onStateChanged(RemoteClientState.Remembered(paired))
        return Result.success(Unit)
    }

    /**
     * Returns success even when the ping fails. In that case discovery starts, so a resolved
     * service with the same tvId can update the address, and the outcome is reported only through
     * onStateChanged.
     */
    suspend fun reconnect(): Result<Unit> {
        val paired = pairedTv ?: loadPairedTv()?.also { pairedTv = it }
            ?: return Result.failure(IllegalStateException("Сохранённый телевизор не найден"))
        temporarilyDisconnected = false
        prefs.edit().putBoolean("remoteTemporarilyDisconnected", false).apply()
        onStateChanged(RemoteClientState.Remembered(paired))
        val direct = validateRememberedTv(paired)
        if (direct.isSuccess) return Result.success(Unit)
        startDiscovery()
        return Result.success(Unit)
    }

    /**
     * Tells the TV first when a pairing exists; its result is ignored, and local data is cleared
     * regardless.
     */
    suspend fun forget(): Result<Unit> {
        val paired = pairedTv ?: loadPairedTv()
        paired?.let { tv ->
            withContext(Dispatchers.IO) { forgetOnTv(tv) }
        }
        prefs.edit()
            .remove("pairedTv")
            .remove("remoteTemporarilyDisconnected")
            .apply()
        pairedTv = null
        connected = false
        temporarilyDisconnected = false
        stopDiscovery()
        onStateChanged(RemoteClientState.Idle)
        return Result.success(Unit)
    }

    /**
     * On success, marks the TV connected, saves it and stops any running discovery. On failure, it
     * stays Remembered.
     */
    internal suspend fun validateRememberedTv(tv: PairedTv): Result<Unit> {
        val result = ping(tv)
        result.onSuccess {
            connected = true
            pairedTv = tv
            savePairedTv(tv)
            onStateChanged(RemoteClientState.Connected(tv))
            if (discoveryListener != null) stopDiscovery()
        }
        result.onFailure {
            connected = false
            onStateChanged(RemoteClientState.Remembered(tv))
        }
        return result
    }

    private suspend fun ping(tv: PairedTv): Result<Unit> = withContext(Dispatchers.IO) { pingTv(tv) }

    suspend fun getPlayerState(): Result<RemotePlayerState> {
        val paired = pairedTv ?: loadPairedTv()?.also { pairedTv = it }
            ?: return Result.failure(IllegalStateException("Телевизор не подключён"))
        if (temporarilyDisconnected) {
            return Result.failure(IllegalStateException("Телевизор временно отключён"))
        }
        return withContext(Dispatchers.IO) { fetchPlayerState(paired) }
    }

    /**
     * Returns null when nothing is stored or when any key is missing or of the wrong type, since
     * getString and getInt throw.
     */
    private fun loadPairedTv(): PairedTv? {
        val raw = prefs.getString("pairedTv", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            PairedTv(
                json.getString("tvId"),
                json.getString("tvName"),
                json.getString("host"),
                json.getInt("port"),
                json.getString("token"),
            )
        }.getOrNull()
    }

    /**
     * Clearing the queue stops pending resolves from starting. The callback of a resolve already
     * in flight still runs, but then finds the queue empty.
     */
    fun stopDiscovery() {
        discoveryListener?.let { listener ->
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
        discoveryListener = null
        synchronized(resolveQueue) {
            resolveQueue.clear()
            resolving = false
        }
        publishCurrentState()
    }

    /**
     * For example, a paired TV with `connected` true gives Connected, but the same TV with
     * `temporarilyDisconnected` true gives Remembered.
     */
    private fun publishCurrentState() {
        val currentTv = pairedTv
        when {
            currentTv == null -> onStateChanged(RemoteClientState.Idle)
            connected && !temporarilyDisconnected -> onStateChanged(RemoteClientState.Connected(currentTv))
            else -> onStateChanged(RemoteClientState.Remembered(currentTv))
        }
    }

    fun stop() {
        stopDiscovery()
        synchronized(discoveredTvs) { discoveredTvs.clear() }
        onDiscoveredTvsChanged(emptyList())
        // Cancels only the children, so later launches on the scope still run.
        scope.coroutineContext.cancelChildren()
        publishCurrentState()
    }

    companion object {
        /**
         * Compared exactly against the reported service type in onServiceFound.
         */
        private const val SERVICE_TYPE = "_spplayer._tcp."
    }
}
