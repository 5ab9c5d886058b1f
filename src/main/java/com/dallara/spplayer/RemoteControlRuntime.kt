/*
 * Keeps one process-wide remote-control role, either a TV-side server or a phone-side client, and
 * republishes their callbacks as observable flows. initialize picks the role; it starts the TV
 * server at once, while the phone client is only constructed and discovery begins through
 * startDiscovery. The TV server pulls player state from _tvPlayerState, which updateTvPlayerState
 * feeds, and commands it receives come out on tvCommands. Phone-side suspend calls delegate to the
 * client. shutdown stops both roles and resets every flow to its initial value.
 */
package com.dallara.spplayer

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object RemoteControlRuntime {
    private val _tvPairingSession = MutableStateFlow<TvPairingSession?>(null)
    val tvPairingSession: StateFlow<TvPairingSession?> = _tvPairingSession.asStateFlow()

    private val _pairedRemoteDevice = MutableStateFlow<PairedRemoteDevice?>(null)
    val pairedRemoteDevice: StateFlow<PairedRemoteDevice?> = _pairedRemoteDevice.asStateFlow()

    private val _discoveredTvs = MutableStateFlow<List<DiscoveredTv>>(emptyList())
    val discoveredTvs: StateFlow<List<DiscoveredTv>> = _discoveredTvs.asStateFlow()

    private val _mobileClientState = MutableStateFlow<RemoteClientState>(RemoteClientState.Idle)
    val mobileClientState: StateFlow<RemoteClientState> = _mobileClientState.asStateFlow()

    /**
     * tryEmit never suspends; with 32 extra slots and no replay, a command emitted while nobody
     * collects is dropped, and one emitted when the buffer is full makes tryEmit return false and
     * is lost.
     */
    private val _tvCommands = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 32)
    val tvCommands: SharedFlow<RemoteCommand> = _tvCommands.asSharedFlow()

    private val _tvPlayerState = MutableStateFlow(RemotePlayerState())
    val tvPlayerState: StateFlow<RemotePlayerState> = _tvPlayerState.asStateFlow()

    private var tvServer: TvRemoteServer? = null
    private var mobileClient: MobileRemoteClient? = null
    /**
     * Null means not initialized, so a later initialize with either role value passes the
     * early-return check.
     */
    private var initializedAsTv: Boolean? = null

    fun initialize(context: Context, isTv: Boolean) {
        // A repeat call with the same role keeps the existing server or client and ignores the new
        // context.
        if (initializedAsTv == isTv) return

        // Switching role, for example true after false, stops the old side and resets all flows
        // before the new side is built.
        shutdown()
        initializedAsTv = isTv

        if (isTv) {
            tvServer = TvRemoteServer(
                context = context,
                onPairingSessionChanged = { session ->
                    _tvPairingSession.value = session
                },
                onPairedDeviceChanged = { device ->
                    _pairedRemoteDevice.value = device
                },
                onRemoteCommand = { command ->
                    _tvCommands.tryEmit(command)
                },
                getPlayerState = { _tvPlayerState.value }
            ).also { it.start() }
        } else {
            mobileClient = MobileRemoteClient(
                context = context,
                onDiscoveredTvsChanged = { tvs -> _discoveredTvs.value = tvs },
                onStateChanged = { state -> _mobileClientState.value = state }
            )
        }
    }

    fun refreshTvPairing() {
        tvServer?.refreshPairingSession()
    }

    fun startDiscovery() {
        mobileClient?.startDiscovery()
    }

    fun stopDiscovery() {
        mobileClient?.stopDiscovery()
    }

    /**
     * When running as TV, or before initialize, mobileClient is null and these delegates return a
     * failure Result carrying IllegalStateException rather than throwing.
     */
    suspend fun pairByCode(code: String): Result<PairedTv> {
        return mobileClient?.pairByCode(code) ?: Result.failure(IllegalStateException("Мобильный клиент не запущен"))
    }

    suspend fun pairByQr(payload: String): Result<PairedTv> {
        return mobileClient?.pairByQr(payload) ?: Result.failure(IllegalStateException("Мобильный клиент не запущен"))
    }

    suspend fun sendCommand(command: RemoteCommand): Result<Unit> {
        return mobileClient?.sendCommand(command) ?: Result.failure(IllegalStateException("Телевизор не подключён"))
    }

    /**
     * Only stores the snapshot; the TV server sees it the next time it calls getPlayerState.
     */
    fun updateTvPlayerState(state: RemotePlayerState) {
        _tvPlayerState.value = state
    }

    suspend fun getPlayerState(): Result<RemotePlayerState> {
        return mobileClient?.getPlayerState() ?: Result.failure(IllegalStateException("Мобильный клиент не запущен"))
    }

    suspend fun disconnectTv(): Result<Unit> {
        return mobileClient?.disconnect() ?: Result.failure(IllegalStateException("Телевизор не подключён"))
    }

    suspend fun reconnectTv(): Result<Unit> {
        return mobileClient?.reconnect() ?: Result.failure(IllegalStateException("Сохранённый телевизор не найден"))
    }

    suspend fun forgetTv(): Result<Unit> {
        return mobileClient?.forget() ?: Result.failure(IllegalStateException("Сохранённый телевизор не найден"))
    }

    /**
     * Servers are stopped before references are cleared, and clearing initializedAsTv lets the
     * next initialize rebuild either role.
     */
    fun shutdown() {
        tvServer?.stop()
        mobileClient?.stop()
        tvServer = null
        mobileClient = null
        initializedAsTv = null
        _tvPairingSession.value = null
        _pairedRemoteDevice.value = null
        _discoveredTvs.value = emptyList()
        _mobileClientState.value = RemoteClientState.Idle
        _tvPlayerState.value = RemotePlayerState()
    }
}
