/*
 * Suspend action that asks RemoteControlRuntime to forget the remembered TV.
 */
package com.dallara.spplayer

import kotlinx.coroutines.CoroutineScope

internal class ForgetRememberedTv : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RemoteControlRuntime.forgetTv()
    }
}
