/*
 * Suspending action that asks the remote-control runtime to disconnect the TV.
 */
package com.dallara.spplayer

import kotlinx.coroutines.CoroutineScope

internal class DisconnectTv : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RemoteControlRuntime.disconnectTv()
    }
}
