package com.talvalor.opus.media.player.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.services.ExtrasApi
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.theme.OpusColors
import java.awt.Desktop
import java.net.URI

/**
 * The announcements list opened from the title bar's bell; items not in [readIds] carry a dot.
 */
@Composable
fun NotificationsDialog(items: List<ExtrasApi.Announcement>, readIds: Set<String>, onDismiss: () -> Unit) {
    DialogScrim(onDismiss = onDismiss) {
        DialogCard(width = 520.dp) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(win("win_notifications"), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Offered only while something is unread.
                if (items.any { it.id !in readIds }) {
                    Text(
                        win("win_mark_all_read"),
                        color = OpusColors.magentaSoft,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.pressable { Announcements.markRead(items.map { it.id }) },
                    )
                }
                Icon(Icons.Filled.Close, contentDescription = null, tint = OpusColors.textSecondary, modifier = Modifier.size(20.dp).pressable(onDismiss))
            }
            if (items.isEmpty()) {
                Text(win("win_no_notifications"), color = OpusColors.textMuted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 24.dp))
            } else {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(items, key = { it.id }) { item -> AnnouncementRow(item, unread = item.id !in readIds) }
                }
            }
        }
    }
}

@Composable
private fun AnnouncementRow(item: ExtrasApi.Announcement, unread: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(OpusColors.surfaceRaised)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (unread) OpusColors.magenta else Color.Transparent),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(item.content, color = OpusColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
            item.createdAt?.let { Text(it, color = OpusColors.textMuted, fontSize = 11.sp) }
            item.url?.let { url ->
                // A desktop without a browser leaves the click without effect.
                Text(
                    win("win_open_link"),
                    color = OpusColors.link,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.pressable { runCatching { Desktop.getDesktop().browse(URI(url)) } },
                )
            }
        }
    }
}
