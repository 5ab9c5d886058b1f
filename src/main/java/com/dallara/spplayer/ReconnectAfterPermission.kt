/*
 * Suspend action that reconnects the TV through RemoteControlRuntime, discarding the call's result
 * and touching no UI state.
 */
package com.dallara.spplayer

import kotlinx.coroutines.CoroutineScope

internal class ReconnectAfterPermission : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RemoteControlRuntime.reconnectTv()
    }
}
