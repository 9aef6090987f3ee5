package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.Immutable

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.ui.navigation.AppTab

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

/**
 * The tab that lists the whole catalogue behind a section, or null when the see-all grid shows it
 * instead.
 */
fun HomeSection.seeAllTarget(): AppTab? = when (key) {
    "movies" -> AppTab.MOVIES
    "series" -> AppTab.SERIES
    else -> null
}
