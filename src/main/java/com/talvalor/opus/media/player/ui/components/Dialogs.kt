/*
 * Provides two pieces for modal dialogs. DialogScrim fills the screen with a dim layer that
 * swallows every tap, and DialogCard is the panel placed inside it. The card consumes its own
 * taps, so only taps on the dim area reach the scrim's dismiss callback.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * Dims everything below and centres [content]. Taps on the dimmed area never reach the screen
 * underneath; they close the dialog only when [onDismiss] is given.
 */
@Composable
fun DialogScrim(onDismiss: (() -> Unit)? = null, content: @Composable BoxScope.() -> Unit) {
    // Black at alpha 0xB3, about 70% opacity. The detector is keyed on onDismiss, so a new
    // callback restarts it. It consumes taps even when onDismiss is null, which keeps the screen
    // below unreachable.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss?.invoke() } },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * The dialog panel. It takes its own taps, so a tap inside never counts as a tap on the scrim.
 */
@Composable
fun DialogCard(width: Dp, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The tap detector comes before the padding, so taps on the 28dp inner margin are swallowed
    // too. Its handler does nothing and never needs restarting, hence the Unit key.
    Column(
        modifier = Modifier
            .width(width)
            .clip(shape)
            .background(OpusColors.surface)
            .border(1.dp, OpusColors.line, shape)
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
