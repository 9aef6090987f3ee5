/*
 * Lists the player's three modes; the type holds no logic.
 */
package com.talvalor.opus.media.player.ui.main

enum class PlayerMode {
    ON_DEMAND,
    LIVE_ROUTE,
    LIVE_PREVIEW
}
