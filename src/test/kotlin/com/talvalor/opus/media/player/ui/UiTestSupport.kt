/*
 * Gives UI tests the same surroundings the running app composes around its window, so a screen
 * that reads these locals, strings or theme can be composed on its own.
 */
package com.talvalor.opus.media.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.ui.components.ProvideStrings
import com.talvalor.opus.media.player.ui.main.KeyDispatcher
import com.talvalor.opus.media.player.ui.main.LocalKeyDispatcher
import com.talvalor.opus.media.player.ui.main.LocalPlayerEvents
import com.talvalor.opus.media.player.ui.main.LocalVideoLayout
import com.talvalor.opus.media.player.ui.main.PlayerEvents
import com.talvalor.opus.media.player.ui.main.VideoLayoutState
import com.talvalor.opus.media.player.ui.theme.OpusTheme

/** Composes [content] with the locals, strings and theme that `main()` provides around the window. */
internal fun ComposeContentTestRule.setAppContent(container: AppContainer, content: @Composable () -> Unit) = setContent {
    // Each call provides new KeyDispatcher, VideoLayoutState and PlayerEvents instances, so no key
    // handling or layout state carries over from one setContent call to the next.
    CompositionLocalProvider(
        LocalContainer provides container,
        LocalKeyDispatcher provides KeyDispatcher(),
        LocalVideoLayout provides VideoLayoutState(),
        LocalPlayerEvents provides PlayerEvents(),
    ) {
        // Strings come from the container under test, and the theme wraps the content inside them.
        ProvideStrings(container.strings) { OpusTheme(content) }
    }
}
