package com.talvalor.opus.media.player.services.parsers

/**
 * Result of an Xtream redirect check.
 *
 * [redirect] tells whether there was a redirect, and [toURL] holds the destination, if any.
 */
data class XtreamRedirectResult(
    val redirect: Boolean,
    val toURL: String?,
)
