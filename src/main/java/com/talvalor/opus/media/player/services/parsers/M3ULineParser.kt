/*
 * Turns M3U playlist text or a byte stream into M3UPlaylistItem records, and sorts entries into
 * content types by URL extension and name. parse splits the input on line feeds and decodes each
 * line as UTF-8, falling back to Latin-1. It feeds each line to an ItemCollector, which holds the
 * latest #EXTINF metadata until a non-comment line supplies its URL. parseExtinf, parseAttributes
 * and their helpers split an #EXTINF line into attributes and a display name, while checkType
 * separately chooses Live, Movies or Series.
 */
package com.talvalor.opus.media.player.services.parsers

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

// Parses M3U playlists, pairing each #EXTINF record with the URL line that follows it.
internal class M3ULineParser(private val videoFormats: List<String>) {

    /**
     * Wraps the string in an in-memory UTF-8 buffer so both entry points share the byte-level line
     * splitting below.
     */
    fun parse(text: String): List<M3UPlaylistItem> = parse(Buffer().writeUtf8(text))

    fun parse(source: BufferedSource): List<M3UPlaylistItem> {
        val collector = ItemCollector()
        while (true) {
            // Each pass reads one line up to a line feed; a last line with no trailing line feed
            // is read whole, and nothing extra is emitted when the source ends right after a line
            // feed.
            val newlineIndex = source.indexOf(NEWLINE)
            if (newlineIndex == -1L) {
                if (!source.exhausted()) {
                    collector.consume(decode(source.readByteString()))
                }
                break
            }

            collector.consume(decode(source.readByteString(newlineIndex)))
            // Drops the line feed itself so the next indexOf starts on the following line.
            source.skip(1)
        }
        return collector.items
    }

    private inner class ItemCollector {
        val items = mutableListOf<M3UPlaylistItem>()
        /**
         * Holds the latest #EXTINF metadata not yet paired with a URL; a later #EXTINF replaces
         * it, and other # lines leave it untouched.
         */
        private var pendingMetadata: M3UMetadata? = null

        fun consume(chunk: String) {
            // Splitting on carriage returns handles CRLF endings, where the trailing empty piece
            // is skipped, and CR-only files that arrive as one chunk.
            if (chunk.indexOf('\r') == -1) {
                consumeLine(chunk)
            } else {
                chunk.split('\r').forEach(::consumeLine)
            }
        }

        private fun consumeLine(rawLine: String) {
            val line = rawLine.trim()
            if (line.isEmpty()) return

            when {
                line.startsWith(EXTINF_PREFIX) -> pendingMetadata = parseExtinf(line)
                !line.startsWith("#") -> {
                    // A URL line with no pending #EXTINF is dropped; clearing after pairing means
                    // each #EXTINF yields at most one item.
                    val metadata = pendingMetadata ?: return
                    items += M3UPlaylistItem(
                        name = metadata.name,
                        url = line,
                        groupTitle = metadata.groupTitle,
                        logo = metadata.logo
                    )
                    pendingMetadata = null
                }
            }
        }
    }

    fun checkType(url: String, name: String): M3UContentType {
        // videoFormats must hold dot-prefixed lowercase extensions such as ".mp4", the form
        // extractPathExtension returns.
        val isVideo = extractPathExtension(url) in videoFormats
        if (!isVideo) return M3UContentType.Live

        // Example: "Lost S02E05" gives S at index 5 with value 2 and E at index 8 with value 5, so
        // Series("Lost", 2, 5); matching ignores case and takes the first letter-digit pair.
        val season = firstToken(name, 'S')
        val episode = firstToken(name, 'E')
        if (season == null || episode == null) return M3UContentType.Movies

        // When the season token opens the name, the whole trimmed name becomes the series name.
        val seriesName = name.substring(0, season.index).trim().ifEmpty { name.trim() }
        return M3UContentType.Series(seriesName, season.value, episode.value)
    }

    fun extractPathExtension(urlString: String): String? {
        val path = try {
            URI.create(urlString).path
        } catch (e: IllegalArgumentException) {
            null
        }
        pathExtension(path?.lastPathComponent().orEmpty())?.let { return it }
        return pathExtension(urlString.substringBefore('?').substringBefore('#').lastPathComponent())
    }

    fun parseExtinf(line: String): M3UMetadata {
        // Drops EXTINF_PREFIX_LENGTH characters, which covers "#EXTINF:", leaving duration and
        // attributes before the name.
        val payload = if (line.length > EXTINF_PREFIX_LENGTH) line.substring(EXTINF_PREFIX_LENGTH) else ""
        // The name starts after the first comma outside quotes, so a quoted value such as
        // group-title="Movies, Kids" stays in the attributes.
        val commaIndex = firstUnquotedComma(payload)
        val metadataText = if (commaIndex == -1) payload else payload.substring(0, commaIndex)
        val displayName = if (commaIndex == -1) "" else payload.substring(commaIndex + 1).trim()
        val attributes = parseAttributes(metadataText)

        return M3UMetadata(
            name = displayName.ifEmpty { attributes["tvg-name"]?.trim().orEmpty() },
            groupTitle = attributes["group-title"].orEmpty(),
            logo = attributes["tvg-logo"]
        )
    }

    private fun firstUnquotedComma(text: String): Int {
        var inQuotes = false
        text.forEachIndexed { index, char ->
            if (char == '"') inQuotes = !inQuotes
            else if (char == ',' && !inQuotes) return index
        }
        return -1
    }

    fun parseAttributes(text: String): Map<String, String> {
        val attributes = hashMapOf<String, String>()
        var cursor = 0

        // nextAttribute returns -1 once no further =" or closing quote exists, which ends the
        // loop.
        while (cursor >= 0) {
            cursor = nextAttribute(text, cursor, attributes)
        }

        return attributes
    }

    private fun nextAttribute(
        text: String,
        searchFrom: Int,
        attributes: MutableMap<String, String>
    ): Int {
        val valueStart = text.indexOf("=\"", searchFrom)
        if (valueStart == -1) return -1

        // Walks left from =" over letters, digits, '-' and '_'; tvg-id="a" group-title="News"
        // gives {tvg-id=a, group-title=News}, and an =" with no key before it is skipped.
        var keyStart = valueStart
        while (keyStart > 0 && text[keyStart - 1].isKeyChar()) keyStart--
        if (keyStart == valueStart) return valueStart + 2

        val closingQuote = text.indexOf('"', valueStart + 2)
        if (closingQuote == -1) return -1

        // A repeated key keeps its last value.
        attributes[text.substring(keyStart, valueStart)] = text.substring(valueStart + 2, closingQuote)
        return closingQuote + 1
    }

    private class Token(val index: Int, val value: Int)

    private fun firstToken(text: String, letter: Char): Token? {
        for (i in 0 until text.length - 1) {
            if (!text[i].equals(letter, ignoreCase = true) || !text[i + 1].isAsciiDigit()) continue

            // Reads at most MAX_TOKEN_DIGITS digits, so "S1234" yields 123.
            var end = i + 1
            while (end < text.length && end - i <= MAX_TOKEN_DIGITS && text[end].isAsciiDigit()) end++
            return Token(i, text.substring(i + 1, end).toInt())
        }
        return null
    }

    private fun Char.isKeyChar(): Boolean = this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '-' || this == '_'

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

    private fun String.lastPathComponent(): String = trimEnd('/').substringAfterLast('/')

    private fun pathExtension(component: String): String? {
        val dot = component.lastIndexOf('.')
        // A dot at index 0 or as the last character yields no extension.
        return if (dot <= 0 || dot == component.length - 1) null else ".${component.substring(dot + 1).lowercase()}"
    }

    private fun decode(bytes: ByteString): String {
        // Malformed UTF-8 makes the decoder throw, and the line is then read as ISO-8859-1, where
        // each byte maps to one character.
        return try {
            utf8Decoder.reset()
            utf8Decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString()
        } catch (_: CharacterCodingException) {
            bytes.string(StandardCharsets.ISO_8859_1)
        }
    }

    /**
     * REPORT turns bad input into CharacterCodingException instead of silent replacement, which is
     * what lets decode fall back.
     */
    private val utf8Decoder = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)

    private companion object {
        // The byte value of '\n', searched for directly in the source bytes.
        const val NEWLINE = '\n'.code.toByte()
        const val EXTINF_PREFIX = "#EXTINF"
        const val EXTINF_PREFIX_LENGTH = 8
        const val MAX_TOKEN_DIGITS = 3
    }
}
