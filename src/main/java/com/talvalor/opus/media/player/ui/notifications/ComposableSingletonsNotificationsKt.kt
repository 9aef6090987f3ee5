/*
 * Supplies a composable that shows the notifications dialog from the live announcement list and
 * stored read ids, closing the app overlay on dismiss.
 */
package com.talvalor.opus.media.player.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.ui.main.AppOverlay

internal object ComposableSingletonsNotificationsKt {
  /**
   * Recomposes when either flow emits; remember keeps one dismiss lambda across recompositions.
   */
  internal val notificationsDialog: @Composable () -> Unit = {
    val current by Announcements.items.collectAsState()
    val readNow by DesktopPrefs.state.collectAsState()
    NotificationsDialog(
      current,
      readNow.readAnnouncements.toSet(),
      remember { { AppOverlay.dismiss() } }
    )
  }
}
