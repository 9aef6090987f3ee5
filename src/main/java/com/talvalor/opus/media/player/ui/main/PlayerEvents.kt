package com.talvalor.opus.media.player.ui.main

/**
 * Activitat i doble-clic del reproductor compartit. El consumidor hi posa
 * els seus callbacks i els restableix quan desapareix.
 */
class PlayerEvents {
    /**
     * The defaults are no-ops, so events can fire before any consumer sets them.
     */
    var onActivity: () -> Unit = {}
    var onDoubleClick: () -> Unit = {}
}
