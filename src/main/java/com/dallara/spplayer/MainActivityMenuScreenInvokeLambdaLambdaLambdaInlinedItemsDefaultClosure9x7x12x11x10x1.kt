package com.dallara.spplayer

/**
 * Returns null for every item.
 */
object MainActivityMenuScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure9x7x12x11x10x1 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
