package com.talvalor.opus.media.player.ui.home

/**
 * A null content type puts every item in one shared content type.
 */
internal object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
