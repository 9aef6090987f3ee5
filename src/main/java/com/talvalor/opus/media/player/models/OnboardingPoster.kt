package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * One poster of the onboarding steps; missing keys decode as null.
 */
@Serializable
data class OnboardingPoster(
    val name: String? = null,
    val image: String? = null,
)
