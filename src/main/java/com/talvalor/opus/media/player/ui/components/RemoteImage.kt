/*
 * Shows a network image over a text placeholder and hides the placeholder once the image reports
 * success. initials builds that placeholder from a name; a null or blank name gives an empty
 * string.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * An image loaded from [url] by Coil. Until it has loaded, or when it cannot (no url, bad url,
 * network error), [fallbackText] is shown in its place.
 */
@Composable
fun RemoteImage(url: String?, modifier: Modifier, contentScale: ContentScale, fallbackText: String) {
    // Keyed on the url, so a new url brings the placeholder back until its own image loads.
    var loaded by remember(url) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (!loaded) Text(fallbackText, color = OpusColors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // A null or blank url starts no request, so the fallback text stays for good.
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = contentScale,
                onSuccess = { loaded = true },
            )
        }
    }
}

/** Up to two capitals from the first words of [name], e.g. "BBC One HD" gives "BO". */
fun initials(name: String?): String =
    name.orEmpty()
        .split(' ')
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
