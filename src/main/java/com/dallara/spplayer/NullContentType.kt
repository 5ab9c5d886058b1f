/*
 * A shared function object that returns null for every input, including null.
 */
package com.dallara.spplayer

object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
