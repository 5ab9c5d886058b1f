/*
 * Declares the three internal screen values MENU, PLAYER and REMOTE.
 */
package com.dallara.spplayer

internal enum class MobileScreen { MENU, PLAYER, REMOTE }
