/*
 * Holds a URL together with a username and password as one value.
 */
package com.talvalor.opus.media.player.services.parsers

data class ParsedXtreamUrl(
    val url: String,
    val username: String,
    val password: String
)
