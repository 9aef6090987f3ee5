package com.talvalor.opus.media.player.ui.player.shared

/** Acciones que un mando puede disparar sobre un overlay del reproductor. */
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
