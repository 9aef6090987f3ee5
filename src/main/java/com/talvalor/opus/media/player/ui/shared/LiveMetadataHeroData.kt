/*
 * Adapts a LiveMetadataProvider to the LiveHeroData interface. Program loading turns a null result
 * or any non-cancellation failure into an empty list. The current, next and category lookups are
 * passed straight to the provider.
 */
package com.talvalor.opus.media.player.ui.shared

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import com.talvalor.opus.media.player.stores.content.LiveMetadataProvider
import com.talvalor.opus.media.player.ui.browse.LiveHeroData

import java.util.concurrent.CancellationException

class LiveMetadataHeroData(
    private val liveMetadata: LiveMetadataProvider,
    private val fallbackToSelectedLiveCategory: Boolean,
    ) : LiveHeroData {
    override suspend fun livePrograms(streamID: String): List<EPGListing> {
        return try {
            liveMetadata.currentAndNextPrograms(streamID) ?: emptyList()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            emptyList()
        }
    }

    override fun currentProgram(programs: List<EPGListing>): EPGListing? = liveMetadata.currentProgram(programs)

    override fun nextProgram(programs: List<EPGListing>, current: EPGListing?): EPGListing? = liveMetadata.nextProgram(programs, current)

    /**
     * The fallback flag is fixed at construction and passed on every lookup.
     */
    override fun liveCategoryName(channel: Channel): String? = liveMetadata.categoryName(channel, fallbackToSelectedLiveCategory)
}
