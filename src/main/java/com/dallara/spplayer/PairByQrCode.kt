/*
 * Pairs with a TV from scanned QR contents as a suspend action, exposing progress and any failure
 * message through Compose state the UI observes.
 */
package com.dallara.spplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PairByQrCode(
    val contents: String,
    val pairingInProgress: MutableState<Boolean>,
    val errorText: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pairingInProgress.value = true
        // Clearing first keeps an earlier error from lingering after a successful retry.
        errorText.value = null
        RemoteControlRuntime.pairByQr(contents)
            .onFailure { error ->
                errorText.value = error.message ?: "Ошибка подключения"
            }
        pairingInProgress.value = false
    }
}
