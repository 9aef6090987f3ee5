package com.talvalor.opus.media.player.ui.player

// Default lazy list lambda that returns null for every item.
object ChannelStripDefaultKeyA : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every call yields null for any input.
     */
    override fun invoke(item: Any?) : Nothing? = null
}
