/*
 * Adapts a per-item key lambda into a lookup by list index.
 */
package com.talvalor.opus.media.player.ui.epg

@Suppress("FunctionName")
internal fun <T> ItemKeyByIndex(
    key: (T) -> Any,
    items: List<T>,
): (Int) -> Any = { key(items[it]) }
