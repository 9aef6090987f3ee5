/*
 * Renders QrCode into a 240 dp tagged node, captures its pixels and decodes them with ZXing to
 * check that a pairing link comes back unchanged. Then it clears the text and checks that the node
 * draws nothing but white.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class QrCodeTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Captures the tagged node and returns its width, height and pixels as ARGB ints row by row,
     * the form RGBLuminanceSource reads.
     */
    private fun pixels(): Triple<Int, Int, IntArray> {
        val image = rule.onNodeWithTag("qr").captureToImage()
        val px = IntArray(image.width * image.height).also { image.readPixels(it) }
        return Triple(image.width, image.height, px)
    }

    @Test
    fun rendersTextAsReadableCodeAndEmptyTextAsBlank() {
        val link = "http://127.0.0.1:8080/pair?code=AB12CD"
        var text by mutableStateOf(link)
        rule.setContent { QrCode(text, Modifier.size(240.dp).testTag("qr")) }
        val (w, h, px) = pixels()
        // decode throws when it finds no code, so an unreadable image fails here rather than at
        // the equality check.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, px))))
        assertEquals(link, decoded.text)
        text = ""
        rule.waitForIdle()
        // As an ARGB int, -1 is 0xFFFFFFFF, opaque white, so every pixel must be white.
        assertTrue(pixels().third.all { it == -1 }, "empty text draws only white")
    }
}
