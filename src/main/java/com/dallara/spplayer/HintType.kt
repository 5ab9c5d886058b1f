/*
 * Names nine hint kinds: playback, seeking, random and auto toggles, and error.
 */
package com.dallara.spplayer

enum class HintType {
    PLAY,
    PAUSE,
    SEEK_BACK,
    SEEK_FORWARD,
    RANDOM_ON,
    RANDOM_OFF,
    AUTO_ON,
    AUTO_OFF,
    ERROR,
}
