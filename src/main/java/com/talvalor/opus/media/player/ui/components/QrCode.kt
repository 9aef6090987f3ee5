/*
 * Encodes the text into a QR bit matrix once per text value and paints each set module as a black
 * square on a white canvas.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * A QR code of [text], black modules on white, scaled to the smaller side of [modifier]'s size.
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Asking for size 0 gives one matrix cell per module. The encoder refuses empty text, which
    // then draws only the white quiet zone.
    val matrix = remember(text) {
        runCatching {
            // The MARGIN hint of 1 adds a one-module white border to the matrix itself. Any
            // encoding failure yields a null matrix.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
        }.getOrNull()
    }
    Canvas(modifier.background(Color.White)) {
        val bits = matrix ?: return@Canvas
        // Cells are square and sized from the shorter side. A 21-module code plus 2 margin modules
        // on a 230px canvas gives 10px cells. On a non-square canvas the spare space beyond the
        // right or bottom edge stays white.
        val cell = size.minDimension / bits.width
        for (y in 0 until bits.height) {
            for (x in 0 until bits.width) {
                if (bits[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
