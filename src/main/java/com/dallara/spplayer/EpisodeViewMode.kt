/*
 * Lists the two episode view modes, row and grid.
 */
package com.dallara.spplayer

enum class EpisodeViewMode {
    ROW,
    GRID,
}
