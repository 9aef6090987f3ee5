/*
 * Gives every live TV list index a null content type.
 */
package com.talvalor.opus.media.player.ui.browse

import com.talvalor.opus.media.player.models.Channel

class LiveTvContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int,): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }

}
