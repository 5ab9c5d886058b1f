/*
 * Suspending action that shows a checking message until AppUpdateManager.checkAndInstall returns,
 * then replaces it with the status text that the call returns.
 */
package com.dallara.spplayer

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class UpdateCheck(
    private val context: Context,
    private val updateStatus: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updateStatus.value = "Проверяем обновления…"
        updateStatus.value = AppUpdateManager.checkAndInstall(context)
    }
}
