package com.dallara.spplayer

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that drops the remembered TV, with no sheet state involved.
 */
internal class ForgetConnectedTv : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Drops the remembered TV; no sheet state is read or changed here.
        RemoteControlRuntime.forgetTv()
    }
}
