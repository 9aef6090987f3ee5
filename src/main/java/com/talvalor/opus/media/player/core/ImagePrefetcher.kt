package com.talvalor.opus.media.player.core

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.Volatile

/**
 * Forwards image URLs to the registered prefetch [handler]; requests are
 * dropped while no handler is set.
 */
@Singleton
class ImagePrefetcher @Inject constructor() {

    /**
     * Makes a handler set on one thread visible to callers on others.
     */
    @Volatile
    var handler: ((List<String>) -> Unit)? = null

    fun prefetch(urls: List<String>) {
        // Empty lists never reach the handler.
        if (urls.isNotEmpty()) handler?.invoke(urls)
    }
}
