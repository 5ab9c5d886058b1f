/*
 * Suspending pairing action that marks pairing as in progress, clears any old error and pairs with
 * the entered code through the remote-control runtime. On failure it stores the exception's
 * message, or a fixed fallback text, then clears the progress flag.
 */
package com.dallara.spplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PairByCode(
    private val pairingInProgress: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pairingInProgress.value = true
        errorText.value = null
        RemoteControlRuntime.pairByCode(code.value).onFailure {
            errorText.value = it.message ?: "Ошибка подключения"
        }
        pairingInProgress.value = false
    }
}
