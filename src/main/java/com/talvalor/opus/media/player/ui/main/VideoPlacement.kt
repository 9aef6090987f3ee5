/*
 * Lists where video can be shown: hidden, docked, fullscreen or mini.
 */
package com.talvalor.opus.media.player.ui.main

enum class VideoPlacement {
    HIDDEN,
    DOCKED,
    FULLSCREEN,
    MINI,
}
