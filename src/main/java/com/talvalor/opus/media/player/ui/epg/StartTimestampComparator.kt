/*
 * Orders listings by start timestamp, comparing a missing start as zero.
 */
package com.talvalor.opus.media.player.ui.epg

import com.talvalor.opus.media.player.models.EPGListing

class StartTimestampComparator : Comparator<EPGListing> {
    override fun compare(a: EPGListing, b: EPGListing): Int =
        compareValues(a.startTimestamp ?: 0, b.startTimestamp ?: 0)
}
