/*
 * Draws the app's clickable pill. The style picks the fill, border and content colour, and the row
 * centres an optional icon and a one-line label. Height defaults to 44dp; width comes from the
 * caller's modifier, or else from the content plus 18dp side padding.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * The app's button: a rounded pill whose colours follow [style], with an optional leading [icon].
 */
@Composable
fun OpusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.PRIMARY,
    icon: ImageVector? = null,
    height: Dp = 44.dp,
) {
    val shape = RoundedCornerShape(10.dp)
    // Fill, border and content colour per intent; GHOST draws only its text.
    val (fill, border, content) = when (style) {
        ButtonStyle.PRIMARY -> Triple(OpusColors.magenta, Color.Transparent, Color.White)
        ButtonStyle.SECONDARY -> Triple(OpusColors.surfaceRaised, OpusColors.line, Color.White)
        ButtonStyle.GHOST -> Triple(Color.Transparent, Color.Transparent, OpusColors.textSecondary)
        ButtonStyle.DANGER -> Triple(OpusColors.closeHover, Color.Transparent, Color.White)
    }
    // Clip comes before the fill, so the fill follows the rounded corners. Padding comes after
    // pressable, so the 18dp side margins respond to clicks too. The border is always drawn,
    // transparent for PRIMARY, GHOST and DANGER.
    Row(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(fill)
            .border(1.dp, border, shape)
            .pressable(onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the caller makes the button wider than its content, the arrangement keeps icon and
        // label centred with 8dp between them.
        icon?.let { Icon(it, contentDescription = null, tint = content, modifier = Modifier.size(18.dp)) }
        Text(
            text,
            color = content,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
