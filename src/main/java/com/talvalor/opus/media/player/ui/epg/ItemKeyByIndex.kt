package com.talvalor.opus.media.player.ui.epg

/**
 * Adapts a per-item key to index lookup; an out-of-range index throws.
 */
@Suppress("FunctionName")
internal fun ItemKeyByIndex(
    key: (Any) -> Any,
    items: List<Any>,
): (Int) -> Any = { key(items[it]) }
