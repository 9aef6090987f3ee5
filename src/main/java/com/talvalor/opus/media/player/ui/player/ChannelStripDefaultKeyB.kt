package com.talvalor.opus.media.player.ui.player

// Default lazy list lambda that returns null for every item.
object ChannelStripDefaultKeyB : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every call returns null, whatever the item.
     */
    override fun invoke(item: Any?) : Nothing? = null
}
