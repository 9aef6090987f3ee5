package com.talvalor.opus.media.player.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.BuildConfig
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * The list of what changed, shown once per app version: closing it stores the version in
 * [DesktopPrefs.Data.whatsNewSeen].
 */
@Composable
fun WhatsNewDialog() {
    val prefs by DesktopPrefs.state.collectAsState()
    if (prefs.whatsNewSeen == BuildConfig.VERSION_NAME) return
    val close = { DesktopPrefs.edit { it.copy(whatsNewSeen = BuildConfig.VERSION_NAME) } }
    DialogScrim(onDismiss = close) {
        DialogCard(width = 480.dp) {
            Text(win("win_whats_new"), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            for (n in 1..5) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("•", color = OpusColors.magentaSoft, fontSize = 15.sp)
                    Text(win("win_whats_new_$n"), color = OpusColors.textSecondary, fontSize = 15.sp, lineHeight = 22.sp)
                }
            }
            OpusButton(str(R.string.ok), onClick = close, modifier = Modifier.fillMaxWidth())
        }
    }
}
