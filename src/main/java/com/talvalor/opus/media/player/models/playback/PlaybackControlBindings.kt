/*
 * Optional control callbacks, each null when unbound; both track selectors accept a nullable id.
 */
package com.talvalor.opus.media.player.models.playback

data class PlaybackControlBindings(
    val togglePlayback: (() -> Unit)? = null,
    val seek: ((Double) -> Unit)? = null,
    val selectSubtitle: ((String?) -> Unit)? = null,
    val selectAudio: ((String?) -> Unit)? = null,
)
