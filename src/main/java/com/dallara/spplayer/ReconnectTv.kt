/*
 * Suspend action that reconnects to the TV and reports through Compose state: a progress flag is
 * set around the call, and the error is cleared first and then filled on failure.
 */
package com.dallara.spplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReconnectTv(
    val pairingInProgress: MutableState<Boolean>,
    val errorText: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pairingInProgress.value = true
        errorText.value = null
        // On failure the exception's message is shown, or a fixed fallback when that message is
        // null.
        RemoteControlRuntime.reconnectTv()
            .onFailure { error ->
                errorText.value = error.message ?: "Не удалось подключиться"
            }
        pairingInProgress.value = false
    }
}
