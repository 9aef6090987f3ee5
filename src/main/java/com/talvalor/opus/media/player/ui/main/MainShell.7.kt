package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.GhostButton
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.theme.OpusColors
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X
import kotlinx.coroutines.launch

@Composable
private fun NavItem(tab: AppTab, selected: Boolean, onClick: () -> Unit) {
    // Selected tabs get a tint of the same colour at two strengths: alpha 0x29 is 41/255, about
    // 16%, for the fill and 0x59 is 89/255, about 35%, for the border. Unselected tabs draw both
    // in transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color(0x29CE0171) else Color.Transparent)
            .border(1.dp, if (selected) Color(0x59CE0171) else Color.Transparent, RoundedCornerShape(8.dp))
            .pressable(onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon tint and text colour follow the same selected flag, so both switch between white
        // and secondary together.
        Icon(
            tab.icon,
            null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) Color.White else OpusColors.textSecondary,
        )
        Text(
            str(tab.titleRes),
            color = if (selected) Color.White else OpusColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

@Composable
fun FreeLimitDialog(onClose: () -> Unit) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    // Unlike GetOnPhoneDialog, no onDismiss is passed. The only close path shown here is the
    // button below, which also records agreement.
    DialogScrim {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(OpusColors.surface)
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Lucide.Lock, null, tint = OpusColors.accent, modifier = Modifier.size(24.dp))
            Text(str("limit.title"), color = OpusColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                str("limit.body"),
                color = OpusColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // RoundedCornerShape(50) is a percentage, so the button is drawn as a pill
                // whatever its size.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(OpusColors.accent)
                        .pressable {
                            // The store write is launched without waiting for it, so onClose runs
                            // in the same tap.
                            scope.launch { c.store.setAgreedTerms(true) }
                            onClose()
                        }
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                ) {
                    Text(
                        str("limit.ok"),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

// ---- Get it on the phone ------------------------------------------------

@Composable
private fun GetOnPhoneDialog(app: PhoneApp, onClose: () -> Unit) {
    val c = LocalContainer.current
    // Tapping outside and the X button both call onClose, so either path closes the dialog the
    // same way.
    DialogScrim(onDismiss = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(OpusColors.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header with close
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    str("home.getOnPhone.cardTitle"),
                    color = OpusColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                )
                GhostButton(leadingIcon = Lucide.X, iconOnly = true, onClick = onClose, contentDescription = null)
            }

            // The QR code itself
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(OpusColors.surfaceTranslucent)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The QR code is encoded from the same app.url that is shown and copied below, so
                // scanning and typing lead to the same address.
                Image(
                    bitmap = QrCode.bitmap(c.platform.qrEncode(app.url)),
                    contentDescription = str("media.share.title"),
                    modifier = Modifier.size(180.dp),
                )
            }

            // Instruction lines + a tap-to-copy URL
            Text(str("home.getOnPhone.instructionBefore"), color = OpusColors.textSecondary, fontSize = 13.sp)
            // The whole card is the copy target, not just the URL text.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(OpusColors.surfaceTranslucent)
                    .pressable { c.platform.copyToClipboard(app.url) }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(str("home.getOnPhone.orType"), color = OpusColors.textSecondary, fontSize = 11.sp)
                // The URL is capped at two lines, and a longer one is clipped. The copy action
                // still uses the full app.url.
                Text(
                    app.url,
                    color = OpusColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 2,
                )
                Text(str("home.getOnPhone.tapToCopy"), color = OpusColors.textSecondary, fontSize = 10.sp)
            }
            Text(str("home.getOnPhone.instructionAfter"), color = OpusColors.textSecondary, fontSize = 13.sp)
        }
    }
}

// ---- Force-update --------------------------------------------------------

@Composable
fun ForceUpdateDialog() {
    // No dismiss handler is passed to the scrim.
    DialogScrim {
        // This dialog takes no close callback, so it stays while the caller keeps it composed.
        ForceUpdateBar()
    }
}
