/*
 * Holds composable lambdas as fixed values in one object, so each screen or dialog body is built
 * once and the same instance can be handed to whatever shows it. Two of them only wrap a screen
 * that takes no arguments. The third is a dialog body written as a BoxScope extension, so it must
 * be called from inside a Box.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.ui.auth.OpusLogo
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.detail.DetailScreen
import com.talvalor.opus.media.player.ui.playlist.CurrentPlaylistScreen
import com.talvalor.opus.media.player.ui.theme.OpusColors
import java.awt.Desktop
import java.net.URI

internal object ComposableSingletonsMainShell {
    internal val detailPage: @Composable () -> Unit = {
        DetailScreen()
    }

    internal val currentPlaylistPage: @Composable () -> Unit = {
        CurrentPlaylistScreen()
    }

    /** Update dialog: opens the download page in the system browser, ignoring failures. */
    internal val forceUpdateCard: @Composable BoxScope.() -> Unit = {
        DialogCard(width = 520.dp) {
            OpusLogo(64)
            Text(str(R.string.update_required), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // A line height above the font size spaces out the body text when it wraps across
            // several lines.
            Text(
                win("win_update_body"),
                color = OpusColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
            // The page opens through java.awt.Desktop, and runCatching drops any exception, such
            // as on systems where browsing is unsupported. In that case the click simply has no
            // effect.
            OpusButton(
                win("win_update_now"),
                onClick = { runCatching { Desktop.getDesktop().browse(URI("https://www.media-app.example/")) } },
                modifier = Modifier.fillMaxWidth(),
                height = 50.dp,
            )
        }
    }
}
