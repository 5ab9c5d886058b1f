package com.dallara.spplayer

/**
 * No-op action.
 */
internal object MainActivityMenuScreenClosure9x7x2x2x1x1x1x1 : () -> Unit {
    override fun invoke() {}
}
