package com.talvalor.opus.media.player.ui.epg

/**
 * Ignores its argument and always returns null, whatever the item.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
internal fun NullContentType(@Suppress("UNUSED_PARAMETER") unused: Any?): Nothing? = null
