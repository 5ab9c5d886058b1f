package com.dallara.spplayer

/**
 * Top-level screens the app switches between.
 */
enum class Screen {
    MENU,
    PLAYER
}
