/*
 * Adapts a per-item content-type lambda into a lookup by list index.
 */
package com.talvalor.opus.media.player.ui.epg

@Suppress("FunctionName")
internal fun ItemContentTypeByIndex(
    contentType: (Any) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { contentType(items[it]) }
