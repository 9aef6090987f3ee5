/*
 * Serializable onboarding poster batch; absent fields decode as not done and no movies.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingPostersResponse(
    val done: Boolean = false,
    val movies: List<OnboardingPoster>? = null,
)
