package com.talvalor.opus.media.player.ui.home

import androidx.compose.ui.focus.FocusRequester

/**
 * Focus requests can throw when the requester is not yet attached.
 */
internal fun requestSearchFocus(focus: FocusRequester) {
    // A failed focus request is ignored and the search field stays unfocused.
    runCatching { focus.requestFocus() }
}
