package com.talvalor.opus.media.player.ui.player.shared

/** Actions that a remote can trigger on a player overlay. */
enum class RemoteButtonAction {
    /**
     * Declaration order fixes each value's ordinal; reordering changes ordinal-based comparisons.
     */
    UP,
    DOWN,
    LEFT,
    RIGHT,
    SELECT,
    PLAY_PAUSE,
    MENU
}
