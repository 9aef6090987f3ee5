/*
 * Wraps a single rawURL string in its own named result type.
 */
package com.talvalor.opus.media.player.services.parsers

data class XtreamInitResult(
    val rawURL: String,
)
