package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.QrCode
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on BoxScope, so it can only be called from inside a Box content lambda.
 */
@Composable
private fun BoxScope.FreeLimitDialogContent(scope: CoroutineScope, container: AppContainer, onClose: () -> Unit) {
    DialogCard(width = 540.dp) {
        FreeLimitDialogCard(scope, container, onClose)
    }
}

@Composable
private fun FreeLimitDialogCard(scope: CoroutineScope, container: AppContainer, onClose: () -> Unit) {
    Text(
        win("win_use_without_limits"),
        color = OpusColors.magentaSoft,
        fontSize = 12.sp,
        letterSpacing = 1.5.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        win("win_free_time_expired"),
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        win("win_free_limit_body"),
        color = OpusColors.textSecondary,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
    // Clip and border share the same 12.dp shape so the outline follows the clipped corners;
    // padding comes after border so the QR code and text sit inside the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, OpusColors.line, RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The QR code encodes the device's qrLoginURL at a fixed 96.dp.
        QrCode(container.device.qrLoginURL, Modifier.size(96.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                win("win_get_opus_on_phone"),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                win("win_get_opus_body"),
                color = OpusColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
    // Launched in the caller's scope so the recheck can suspend without blocking composition; it
    // receives onClose, so whether the dialog closes is left to recheckFreeLimit.
    OpusButton(
        text = win("win_check_again"),
        onClick = {
            scope.launch {
                recheckFreeLimit(container, onClose)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        height = 52.dp,
    )
    // Closes directly without rechecking the limit.
    OpusButton(
        text = win("win_back_home"),
        onClick = onClose,
        style = ButtonStyle.GHOST,
    )
}
