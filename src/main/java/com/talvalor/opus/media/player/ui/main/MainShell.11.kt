package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.QrCode
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.theme.OpusColors

@Composable
private fun GetOnPhoneDialog(app: PhoneApp, onClose: () -> Unit) {
    val container = LocalAppContainer.current
    // Tapping the scrim and the button below both call onClose, so the caller decides when the
    // dialog goes away.
    DialogScrim(onDismiss = onClose) {
        DialogCard(width = 520.dp) {
            // Only PhoneApp.VPN gets the VPN icon, title and body; every other PhoneApp value gets
            // the TV remote set.
            val painterRes = painterResource(if (app == PhoneApp.VPN) "drawable/opus_vpn_icon.png" else "drawable/opus_tv_remote_icon.png")
            Image(painterRes, contentDescription = null, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)))
            Text(if (app == PhoneApp.VPN) str(119) else str(117), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                text = if (app == PhoneApp.VPN) win("win_vpn_body") else win("win_remote_body"),
                fontSize = 14.sp, color = OpusColors.textSecondary, lineHeight = 22.sp
            )
            // The QR code encodes the device's qrLoginURL whichever app was chosen; only the icon
            // and text change with app.
            val qrLogin = container.device.qrLoginURL
            QrCode(text = qrLogin, modifier = Modifier.size(200.dp))
            Text(win("win_scan_to_download"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(win("win_opens_store"), fontSize = 12.sp, color = OpusColors.textMuted)
            OpusButton(text = str(41), onClick = onClose, style = ButtonStyle.SECONDARY,
                modifier = Modifier.fillMaxWidth())
        }
    }
}
