/*
 * Models the player overlay as one state at a time: hidden, controls, a track picker, scrubbing
 * with a draft position, or live info. The getters answer common questions without matching on the
 * subtype.
 */
package com.talvalor.opus.media.player.models.playback

import com.talvalor.opus.media.player.models.TrackPickerKind

sealed interface InteractionState {
    data object Hidden : InteractionState

    data object Controls : InteractionState

    data class Picker(
        val kind: TrackPickerKind,
    ) : InteractionState

    data class Scrubbing(
        val draftPosition: Double,
    ) : InteractionState

    data object LiveInfo : InteractionState

    /**
     * False only for Hidden and LiveInfo, so a picker or an active scrub keeps the controls
     * visible.
     */
    val isControlsVisible: Boolean
        get() = this is Controls || this is Scrubbing || this is Picker

    val activePicker: TrackPickerKind?
        get() = (this as? Picker)?.kind

    val isScrubbing: Boolean
        get() = this is Scrubbing

    val scrubDraftPosition: Double?
        get() = (this as? Scrubbing)?.draftPosition
}
