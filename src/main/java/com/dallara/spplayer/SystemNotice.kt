/*
 * Groups a notice's id with its title and message text.
 */
package com.dallara.spplayer

data class SystemNotice(
    val id: String,
    val title: String,
    val message: String
)
