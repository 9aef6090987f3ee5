/*
 * Default content type that returns null for every item, so no item gets a distinct type.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.models.HomeItemConvertible

internal object ItemRowDefaultContentType : (HomeItemConvertible) -> Nothing? {
    override fun invoke(item: HomeItemConvertible): Nothing? = null
}
