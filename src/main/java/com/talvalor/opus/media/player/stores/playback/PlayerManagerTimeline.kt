/*
 * These PlayerManager extensions carry player reports (position, duration, seekability, track
 * lists, video size and frame rate) into shared state through update, and send user actions (play
 * toggle, seek, track choice) back through the stored playbackBindings. Setters that take a
 * sessionID drop the call when it is non-null and differs from activeSessionID, so a stale session
 * cannot overwrite the current one. The first track choice after resetPlaybackState is deferred.
 * applyPendingInitialTrackActionsIfPossible is retried each time options or bindings arrive, until
 * the pending subtitle and audio actions clear. Video size and frame rate become short display
 * labels.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.playback.PlaybackControlBindings
import com.talvalor.opus.media.player.models.playback.PlaybackTrackOption
import java.util.UUID

/**
 * Thresholds for resolutionLabel, which checks them from largest to smallest so the first match
 * wins.
 */
private const val UHD_WIDTH = 3840
private const val UHD_HEIGHT = 2160
private const val QHD_WIDTH = 2560
private const val QHD_HEIGHT = 1440
private const val FHD_WIDTH = 1920
private const val FHD_HEIGHT = 1080
private const val HD_WIDTH = 1280
private const val HD_HEIGHT = 720
private const val SD_WIDTH = 854
private const val SD_HEIGHT = 480

internal fun PlayerManager.setCurrentPosition(value: Double, sessionID: UUID? = null) {
    // A null sessionID skips the check and always applies the value.
    if (sessionID != null && sessionID != activeSessionID) return
    update {
        it.copy(
            currentPosition = value
        )
    }
}

internal fun PlayerManager.setPosition(value: Double, sessionID: UUID? = null) {
    if (sessionID != null && sessionID != activeSessionID) return
    update {
        it.copy(
            position = value
        )
    }
    // Runs after each accepted position update, but not after a call dropped for a stale session.
    pushContinueWatchingIfThrottleAllows()
}

internal fun PlayerManager.setDuration(value: Double, sessionID: UUID? = null) {
    if (sessionID != null && sessionID != activeSessionID) return
    update {
        it.copy(
            duration = value
        )
    }
}

internal fun PlayerManager.setSeekable(value: Boolean, sessionID: UUID? = null) {
    if (sessionID != null && sessionID != activeSessionID) return
    update {
        it.copy(
            isSeekable = value
        )
    }
}

internal fun PlayerManager.setSubtitleOptions(
    values: List<PlaybackTrackOption>,
    selectedID: String?,
    sessionID: UUID? = null
) {
    // The option list is stored before any selection logic, because
    // applyPendingInitialTrackActionsIfPossible reads subtitleOptions from state.
    if (sessionID != null && sessionID != activeSessionID) return
    update {
        it.copy(
            subtitleOptions = values
        )
    }
    // An empty list takes the player's selectedID as is and leaves the initial-action flags
    // untouched for a later non-empty list.
    if (values.isEmpty()) {
        update {
            it.copy(
                selectedSubtitleOptionID = selectedID
            )
        }
        return
    }

    // Subtitles are shown on start unless the account explicitly turned that off.
    if (!didResolveInitialSubtitleAction && pendingInitialSubtitleAction == null) {
        // A missing account, options or subtitle setting also gives APPLY_PREFERRED_LANGUAGE; only
        // an explicit false gives DISABLE.
        pendingInitialSubtitleAction =
            if (authManager.get().account?.options?.subtitle?.showOnStart != false) {
                InitialSubtitleAction.APPLY_PREFERRED_LANGUAGE
            } else {
                InitialSubtitleAction.DISABLE
            }
    }

    // While an initial action is pending, the player's selectedID is ignored and the pending
    // action decides the selection.
    if (pendingInitialSubtitleAction != null) {
        applyPendingInitialTrackActionsIfPossible()
        return
    }

    // Once resolved, the current choice is kept unless it is no longer offered. For example, if
    // "s2" is selected and the new list lacks it, the player's selectedID replaces it.
    if (didResolveInitialSubtitleAction) {
        val currentSelectedID = selectedSubtitleOptionID
        if (currentSelectedID != null && values.none { it.id == currentSelectedID }) {
            update {
                it.copy(
                    selectedSubtitleOptionID = selectedID
                )
            }
        }
        return
    }

    update {
        it.copy(
            selectedSubtitleOptionID = selectedID
        )
    }
}

internal fun PlayerManager.setAudioOptions(
    values: List<PlaybackTrackOption>,
    selectedID: String?,
    sessionID: UUID? = null
) {
    if (sessionID != null && sessionID != activeSessionID) return
    update {
        it.copy(
            audioOptions = values
        )
    }

    if (values.isEmpty()) {
        update {
            it.copy(
                selectedAudioOptionID = selectedID
            )
        }
        return
    }

    // pendingInitialAudioAction is true after each reset, so the player's own audio selectedID is
    // ignored until the initial selection succeeds.
    if (pendingInitialAudioAction) {
        applyPendingInitialTrackActionsIfPossible()
    } else {
        update {
            it.copy(
                selectedAudioOptionID = selectedID
            )
        }
    }
}

internal fun PlayerManager.setPlaybackBindings(
    bindings: PlaybackControlBindings?,
    sessionID: UUID? = null
) {
    if (sessionID != null && sessionID != activeSessionID) return
    // Bindings are stored even when null; without them nothing could be sent to the player, so
    // pending actions are not tried.
    playbackBindings = bindings
    if (bindings == null) return

    applyPendingInitialTrackActionsIfPossible()
}

/**
 * APPLY_PREFERRED_LANGUAGE stays pending when no account default or matching non-forced option
 * exists, so it is retried on the next options or bindings call. DISABLE resolves at once and
 * sends null to the player. Audio clears only when applyInitialAudioSelectionIfNeeded reports
 * success.
 */
internal fun PlayerManager.applyPendingInitialTrackActionsIfPossible() {
    pendingInitialSubtitleAction?.let { action ->
        if (subtitleOptions.isNotEmpty()) {
            when (action) {
                InitialSubtitleAction.APPLY_PREFERRED_LANGUAGE -> {
                    if (applyPreferredSubtitleIfNeeded()) {
                        pendingInitialSubtitleAction = null
                        didResolveInitialSubtitleAction = true
                    }
                }
                InitialSubtitleAction.DISABLE -> {
                    pendingInitialSubtitleAction = null
                    didResolveInitialSubtitleAction = true
                    update {
                        it.copy(
                            selectedSubtitleOptionID = null
                        )
                    }
                    playbackBindings?.selectSubtitle?.invoke(null)
                }
            }
        }
    }

    if (pendingInitialAudioAction && audioOptions.isNotEmpty()) {
        if (applyInitialAudioSelectionIfNeeded()) {
            pendingInitialAudioAction = false
        }
    }
}

/**
 * Without force, a non-null sessionID must match the active one, and a null sessionID resets only
 * when no session is active. Position and duration are left unchanged.
 */
internal fun PlayerManager.resetPlaybackState(sessionID: UUID? = null, force: Boolean = false) {
    if (!force) {
        if (sessionID != null) {
            if (sessionID != activeSessionID) return
        } else if (activeSessionID != null) {
            return
        }
    }
    playbackBindings = null
    update {
        it.copy(
            isSeekable = false,
            subtitleOptions = emptyList(),
            audioOptions = emptyList(),
            selectedSubtitleOptionID = null,
            selectedAudioOptionID = null,
            videoResolutionLabel = null,
            videoFrameRateLabel = null
        )
    }
    pendingInitialSubtitleAction = null
    // Clearing both subtitle flags makes the next non-empty subtitle list decide the initial
    // action again from account settings.
    didResolveInitialSubtitleAction = false
    // Re-armed so the next session's audio list gets an initial selection.
    pendingInitialAudioAction = true
}

internal fun PlayerManager.setVideoResolution(width: Int, height: Int, sessionID: UUID? = null) {
    if (sessionID != null && sessionID != activeSessionID) return
    // Longer side is treated as width so portrait videos get the same label.
    val resolvedWidth = maxOf(width, height)
    val resolvedHeight = minOf(width, height)
    // A zero or negative side gives no label. For example, portrait 1080x1920 becomes 1920x1080
    // and gives "1080p".
    val label = if (resolvedWidth > 0 && resolvedHeight > 0) {
        resolutionLabel(resolvedWidth, resolvedHeight)
    } else {
        null
    }
    update {
        it.copy(
            videoResolutionLabel = label
        )
    }
}

/**
 * Either side reaching a threshold picks that label, so a 1920x800 frame gives "1080p" by width
 * alone. Below both SD values the height is used, so 640x360 gives "360p".
 */
private fun resolutionLabel(width: Int, height: Int): String {
    return when {
        width >= UHD_WIDTH || height >= UHD_HEIGHT -> "4K"
        width >= QHD_WIDTH || height >= QHD_HEIGHT -> "1440p"
        width >= FHD_WIDTH || height >= FHD_HEIGHT -> "1080p"
        width >= HD_WIDTH || height >= HD_HEIGHT -> "720p"
        width >= SD_WIDTH || height >= SD_HEIGHT -> "480p"
        else -> "${height}p"
    }
}

internal fun PlayerManager.setVideoFrameRate(frameRate: Double, sessionID: UUID? = null) {
    if (sessionID != null && sessionID != activeSessionID) return
    // Rounded to the nearest integer, so 23.976 gives "24FPS"; NaN, infinity, zero and negative
    // rates clear the label.
    val formatted = if (frameRate.isFinite() && frameRate > 0.0) {
        "${Math.round(frameRate)}FPS"
    } else {
        null
    }
    update {
        it.copy(
            videoFrameRateLabel = formatted
        )
    }
}

internal fun PlayerManager.togglePlayback() {
    playbackBindings?.togglePlayback?.invoke()
    bumpControlsActivity()
}

internal fun PlayerManager.seekTo(seconds: Double) {
    // Clamped to the range from 0 to duration, so while duration is still 0 every seek lands on 0.
    // currentPosition is set locally before the player reports back.
    val safeValue = maxOf(0.0, minOf(seconds, duration))
    update {
        it.copy(
            currentPosition = safeValue
        )
    }
    playbackBindings?.seek?.invoke(safeValue)
    bumpControlsActivity()
}

internal fun PlayerManager.seekBy(delta: Double) {
    // Based on the locally stored currentPosition, so 100 plus 10 seeks to 110, clamped by seekTo.
    seekTo(currentPosition + delta)
}

/**
 * A null ID turns subtitles off. This call neither checks the session nor touches the pending
 * initial-action flags.
 */
internal fun PlayerManager.selectSubtitleOption(id: String?) {
    playbackBindings?.selectSubtitle?.invoke(id)
    update {
        it.copy(
            selectedSubtitleOptionID = id
        )
    }
    bumpControlsActivity()
}

internal fun PlayerManager.selectAudioOption(id: String?) {
    playbackBindings?.selectAudio?.invoke(id)
    update {
        it.copy(
            selectedAudioOptionID = id
        )
    }
    bumpControlsActivity()
}

/**
 * Case-insensitive substring match: language is searched in the option title and code in the
 * option id. Blank inputs are ignored, and when both are blank nothing matches. The first option
 * in list order that passes predicate wins, so language "english" or code "en" matches an id such
 * as "track-en-1".
 */
private fun matchOption(
    options: List<PlaybackTrackOption>,
    language: String?,
    code: String?,
    predicate: ((PlaybackTrackOption) -> Boolean)? = null
): PlaybackTrackOption? {
    val normalizedLanguage = language?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
    val normalizedCode = code?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
    if (normalizedLanguage == null && normalizedCode == null) return null

    return options.firstOrNull { option ->
        val passesPredicate = predicate?.invoke(option) ?: true
        if (!passesPredicate) return@firstOrNull false
        val title = option.title.uppercase()
        val id = option.id.uppercase()
        (normalizedLanguage != null && title.contains(normalizedLanguage)) ||
            (normalizedCode != null && id.contains(normalizedCode))
    }
}

private fun PlayerManager.applyPreferredSubtitleIfNeeded(): Boolean {
    // Returning false leaves the initial subtitle action pending.
    val defaultSubtitle = authManager.get().account?.options?.subtitle?.defaultLanguage ?: return false
    // Forced subtitle tracks are excluded from the preferred-language match.
    val option = matchOption(
        options = subtitleOptions,
        language = defaultSubtitle.language,
        code = defaultSubtitle.code
    ) { !it.isForcedSubtitleOption() } ?: return false

    update {
        it.copy(
            selectedSubtitleOptionID = option.id
        )
    }
    playbackBindings?.selectSubtitle?.invoke(option.id)
    return true
}

private fun PlayerManager.applyInitialAudioSelectionIfNeeded(): Boolean {
    // The preferred-language match comes first, then the first non-disabled track; with neither,
    // the action stays pending.
    val option = preferredAudioOptionID() ?: firstPlayableAudioOptionID() ?: return false
    update {
        it.copy(
            selectedAudioOptionID = option
        )
    }
    playbackBindings?.selectAudio?.invoke(option)
    // State is updated even without bindings, but the result is false so the action is retried
    // when setPlaybackBindings supplies them.
    return playbackBindings != null
}

private fun PlayerManager.preferredAudioOptionID(): String? {
    val defaultAudio = authManager.get().account?.options?.audio?.defaultLanguage ?: return null
    return matchOption(
        options = audioOptions,
        language = defaultAudio.language,
        code = defaultAudio.code
    ) { !it.isDisabledAudioOption() }?.id
}

private fun PlayerManager.firstPlayableAudioOptionID(): String? {
    // Takes the first non-disabled option in list order, used when no preferred language matches.
    return audioOptions.firstOrNull { !it.isDisabledAudioOption() }?.id
}
