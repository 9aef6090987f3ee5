/*
 * Draws a 36 dp custom title bar for a window scope: a weighted drag region holding the app name,
 * then fixed-width icon buttons for notifications, minimise, maximise/restore and close. Window
 * changes go straight through the passed WindowState, so the bar keeps no state of its own beyond
 * each button's hover. Closing is left to the caller's onClose. The notifications button starts a
 * refresh in a coroutine tied to the bar's composition and opens the overlay dialog in the same
 * click.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.main.AppOverlay
import com.talvalor.opus.media.player.ui.notifications.Announcements
import com.talvalor.opus.media.player.ui.notifications.ComposableSingletonsNotificationsKt
import com.talvalor.opus.media.player.ui.theme.OpusColors
import kotlinx.coroutines.launch

/**
 * The title bar of the undecorated window: the app name over a drag area, then notifications,
 * minimise, maximise/restore and close.
 */
@Composable
fun FrameWindowScope.WinTitleBar(state: WindowState, onClose: () -> Unit) {
    // The container supplies the extras API and the current language that the notifications
    // refresh needs.
    val container = LocalContainer.current
    // Tied to this composable, so a refresh still running when the bar leaves composition is
    // cancelled.
    val scope = rememberCoroutineScope()
    // Derived from the window's placement on every recomposition, so the icon and action below
    // also follow placement changes made outside the bar.
    val maximized = state.placement == WindowPlacement.Maximized
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp).background(OpusColors.sidebar),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the name area drags the window, so the buttons keep their clicks.
        WindowDraggableArea(Modifier.weight(1f).fillMaxHeight()) {
            Box(Modifier.fillMaxHeight().padding(start = 14.dp), contentAlignment = Alignment.CenterStart) {
                Text(str(R.string.app_name), color = OpusColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The dialog opens at once and fills in when the fresh list arrives.
        TitleBarButton(Icons.Filled.Notifications) {
            // launch returns at once, so the overlay below is shown before the refresh finishes.
            scope.launch { Announcements.refresh(container.extrasApi, container.strings.language) }
            AppOverlay.show(ComposableSingletonsNotificationsKt.notificationsDialog)
        }
        TitleBarButton(Icons.Filled.Remove) { state.isMinimized = true }
        TitleBarButton(if (maximized) Icons.Filled.FilterNone else Icons.Filled.CropSquare) {
            // Any placement other than Maximized, including Fullscreen, counts as not maximised
            // here, so a click on it moves the window to Maximized.
            state.placement = if (maximized) WindowPlacement.Floating else WindowPlacement.Maximized
        }
        TitleBarButton(Icons.Filled.Close, hoverColor = OpusColors.closeHover, onClick = onClose)
    }
}

/**
 * A 46 dp wide, full-height icon cell whose background and icon tint switch while the pointer is
 * over it. The close button passes its own hover colour in place of the default.
 */
@Composable
private fun TitleBarButton(icon: ImageVector, hoverColor: Color = Color(0x1FFFFFFF), onClick: () -> Unit) {
    // Remembered so the hover state survives recomposition; a new source on each pass would lose
    // it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .background(if (hovered) hoverColor else Color.Transparent)
            .hoverable(interaction)
            .pressable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = if (hovered) Color.White else OpusColors.textSecondary, modifier = Modifier.size(16.dp))
    }
}
