/*
 * Renders the popup state held by UIManager as a fading pill. Visibility drives the animation, the
 * type picks the fill and icon, and the text sits beside the icon in white. The caller's modifier
 * sets the position.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * The transient popup of [UIManager]: fades in while [state] is visible, coloured by its type.
 */
@Composable
fun NotificationToast(state: UIManager.PopupState, modifier: Modifier = Modifier) {
    AnimatedVisibility(state.visible, modifier, enter = fadeIn(), exit = fadeOut()) {
        // Because this is an expression, the when must cover every PopupType; a new type won't
        // compile until it gets a colour and icon here.
        val (fill, icon) = when (state.type) {
            PopupType.SUCCESS -> OpusColors.success to Icons.Filled.CheckCircle
            PopupType.INFO -> OpusColors.surfaceRaised to Icons.Filled.Info
            PopupType.NOTIFICATION -> OpusColors.magenta to Icons.Filled.Notifications
        }
        // Capped at 420dp wide, so longer text wraps onto more lines instead of widening the pill.
        Row(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(fill)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and text are white on every fill, including the raised surface used for INFO.
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            Text(state.text, color = Color.White, fontSize = 14.sp)
        }
    }
}
