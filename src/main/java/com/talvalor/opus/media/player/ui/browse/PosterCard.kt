/*
 * Draws one poster tile: a 2:3 image box with a progress rail laid over its bottom edge, then a
 * title and an optional subtitle, all inside one pressable column. The caller's modifier sets the
 * width, and the image box derives its height from that width.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.epg.ProgramProgress
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * A 2:3 poster with its title, an optional subtitle and, for started titles, a progress rail
 * along the poster's bottom edge. The whole card is the press area.
 */
@Composable
fun PosterCard(
    title: String,
    imageUrl: String?,
    subtitle: String?,
    progress: Double?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its size and padding shape the press area. That area
    // covers the poster and both lines of text.
    Column(
        modifier = modifier.pressable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // At a width of 150dp the 2:3 box is 225dp tall. The clip rounds the image and the rail
        // alike.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(OpusColors.surfaceRaised),
        ) {
            // Without an image the title's initials stand in for the poster.
            RemoteImage(imageUrl, Modifier.fillMaxSize(), ContentScale.Crop, initials(title))
            // Null or zero progress shows no rail, so unstarted titles stay clean.
            if (progress != null && progress > 0.0) {
                // Drawn after the image in the Box, so the rail sits on top of it, inset 8dp from
                // the sides and the bottom. Negative values are hidden just like zero.
                ProgramProgress(
                    progress.toFloat(),
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                )
            }
        }
        // Long titles wrap to a second line before being cut with an ellipsis.
        Text(
            title,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Only null leaves the subtitle out; an empty string still takes a line.
        subtitle?.let {
            Text(it, color = OpusColors.textSecondary, fontSize = 11.sp, maxLines = 1)
        }
    }
}
