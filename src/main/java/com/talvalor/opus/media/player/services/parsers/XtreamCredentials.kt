/*
 * Groups the server URL, username and password for one Xtream source.
 */
package com.talvalor.opus.media.player.services.parsers

data class XtreamCredentials(
    val url: String,
    val username: String,
    val password: String,
)
