package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.talvalor.opus.media.player.models.Playlist

/**
 * The playlist's avatar icon (PNG), resolved from the playlist settings'
 * `avatar` id. Unknown or missing ids fall back to the default illustration.
 */
@Composable
fun PlaylistAvatar(
  playlist: Playlist?,
  size: Dp,
  modifier: Modifier = Modifier,
) {
  // Corners are rounded to a quarter of the size, so a 48.dp avatar gets 12.dp corners. With no
  // content description, the image is treated as decorative.
  Image(
    painter = painterResource(PlaylistAvatars.resourcePath(playlist?.settings?.avatar)),
    contentDescription = null,
    modifier = modifier
      .size(size)
      .clip(RoundedCornerShape(size / 4)),
    contentScale = ContentScale.Fit,
  )
}
