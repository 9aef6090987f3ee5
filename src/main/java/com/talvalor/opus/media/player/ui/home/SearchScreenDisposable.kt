/*
 * Lets a Compose DisposableEffect call the search view model's onDisappear when the effect leaves
 * composition.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.talvalor.opus.media.player.ui.search.SearchViewModel

internal class SearchScreenDisposable(private val viewModel: SearchViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onDisappear()
    }
}
