/*
 * A shared callback that does nothing when invoked, used where a handler is required.
 */
package com.dallara.spplayer

internal object NoAction : () -> Unit {
    override fun invoke() {}
}
