/*
 * Request body that carries only the language code of the onboarding posters.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * lang has no default, so it is always encoded and is required when decoding.
 */
@Serializable
data class OnboardingPostersRequest(
    val lang: String,
)
