/*
 * Delegates checking an updated TV to the client's remembered-TV validation.
 */
package com.dallara.spplayer

internal suspend fun validateUpdatedTv(client: MobileRemoteClient, tv: PairedTv) {
    client.validateRememberedTv(tv)
}
