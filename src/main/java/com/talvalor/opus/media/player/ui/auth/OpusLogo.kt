/*
 * Draws the app mark by loading a bundled PNG through painterResource and scaling it to a square
 * of the given dp size. It has no content description, so it is treated as decorative.
 */
package com.talvalor.opus.media.player.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** The app mark, drawn from the window icon, [size] dp square. */
@Composable
fun OpusLogo(size: Int) {
    Image(
        painter = painterResource("drawable/app_icon_256.png"),
        contentDescription = null,
        modifier = Modifier.size(size.dp),
    )
}
