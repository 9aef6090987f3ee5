/*
 * A function object that passes each search query string unchanged to the view model's setText.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.ui.search.SearchViewModel

internal class SetSearchText(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setText(query)
    }
}
