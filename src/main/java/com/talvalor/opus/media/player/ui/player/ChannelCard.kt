package com.talvalor.opus.media.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.epg.ChannelNowLine
import com.talvalor.opus.media.player.ui.theme.OpusColors

/** Channel tile of the channel strip; the playing channel gets a highlighted border. */
@Composable
fun ChannelCard(
    ch: Channel,
    selected: Boolean,
    width: Int,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Padding comes last so the press area, clip and border cover the whole width x 96 tile,
    // while the content is inset by 10 dp. Non-selected items get a transparent border instead
    // of none.
    Column(
        modifier = Modifier
            .width(width.dp)
            .height(96.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x1FFFFFFF))
            .border(
                1.5.dp,
                if (selected) OpusColors.magenta else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .onFocusWithoutPress(onFocused)
            .pressable(onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RemoteImage(
                ch.streamIcon,
                Modifier.size(32.dp).clip(RoundedCornerShape(6.dp)),
                ContentScale.Fit,
                initials(ch.name)
            )
            // A null name shows as empty text; long names wrap to two lines, then end in an
            // ellipsis.
            Text(
                ch.name ?: "",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        ChannelNowLine(ch)
    }
}
