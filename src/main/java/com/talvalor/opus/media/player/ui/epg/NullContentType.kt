/*
 * Gives every item the same null content type, ignoring its argument.
 */
package com.talvalor.opus.media.player.ui.epg

@Suppress("FunctionName", "UNUSED_PARAMETER")
internal fun NullContentType(unused: Any?): Nothing? = null
