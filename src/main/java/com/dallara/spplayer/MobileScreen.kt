package com.dallara.spplayer

/**
 * Screens of the mobile app.
 */
private enum class MobileScreen { MENU, PLAYER, REMOTE }
