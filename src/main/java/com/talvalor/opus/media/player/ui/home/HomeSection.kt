package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.Immutable

import com.talvalor.opus.media.player.models.HomeItemConvertible

/**
 * Declared immutable so Compose may skip recomposing when an equal section arrives.
 */
@Immutable
data class HomeSection(
    val key: String,
    val titleRes: Int?,
    val title: String,
    val showProgress: Boolean,
    val items: List<HomeItemConvertible>,
)
