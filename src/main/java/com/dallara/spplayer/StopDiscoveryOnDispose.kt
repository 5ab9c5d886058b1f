/*
 * DisposableEffect cleanup that stops RemoteControlRuntime discovery when the effect leaves
 * composition.
 */
package com.dallara.spplayer

import androidx.compose.runtime.DisposableEffectResult

class StopDiscoveryOnDispose : DisposableEffectResult {
    override fun dispose() {
        RemoteControlRuntime.stopDiscovery()
    }
}
