package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LiveMetadataProvider @Inject constructor(
    private val categoryManager: CategoryManager,
    private val homeManager: HomeManager,
    private val epgManager: EPGManager,
) {
    suspend fun currentAndNextPrograms(streamID: String): List<EPGListing> =
        epgManager.getCurrentAndNextEPGs(streamID)

    /**
     * When no listing is current, the first listing stands in, so this returns null only for an
     * empty list.
     */
    fun currentProgram(programs: List<EPGListing>): EPGListing? =
        EPGListing.currentProgram(programs) ?: programs.firstOrNull()

    // Without a current program the second entry is the next one; otherwise the first entry that isn't the current one.
    fun nextProgram(programs: List<EPGListing>, currentProgram: EPGListing?): EPGListing? =
        if (currentProgram == null) {
            programs.drop(1).firstOrNull()
        } else {
            programs.firstOrNull { it.id != currentProgram.id }
        }

    /**
     * Category name lookup order:
     * 1. The channel's native [Channel.categoryId] against loaded live categories (exact match).
     * 2. Channel membership in the Home live category, then across loaded live categories.
     * 3. Optional fallback to the currently selected live category.
     * 4. No category.
     */
    fun categoryName(channel: Channel, fallbackToSelectedLiveCategory: Boolean): String? {
        val channelCategoryId = channel.categoryId
        if (channelCategoryId != null) {
            // The channel's category ID may equal any of the three category identifiers, and the
            // first loaded category that matches wins.
            val category = categoryManager.lives.firstOrNull { category ->
                channelCategoryId in setOfNotNull(category.id, category.objectId, category.categoryId)
            }
            // A matching category without a name falls through to the membership lookup instead of
            // ending the search with null.
            category?.categoryName?.let { return it }
        }

        categoryNameForChannelMembership(channel)?.let { return it }

        return if (fallbackToSelectedLiveCategory) {
            categoryManager.selectedLiveCategory?.categoryName
        } else {
            null
        }
    }

    fun channelNumber(channel: Channel): Int? {
        val channels = categoryManager.liveChannels
        val index = channels.indexOfFirst { it.id == channel.id }
        // The number is the 1-based position in the loaded live channels, e.g. index 0 gives 1, so
        // it shifts whenever that list's order changes.
        return if (index >= 0) index + 1 else null
    }

    private fun categoryNameForChannelMembership(channel: Channel): String? {
        val homeLiveCategory: Category? = homeManager.lives
        // A null channel list counts as no membership.
        if (homeLiveCategory != null && homeLiveCategory.channels?.any { isSameChannel(it, channel) } == true) {
            return homeLiveCategory.categoryName
        }

        return categoryManager.lives
            .firstOrNull { category ->
                category.channels?.any { isSameChannel(it, channel) } == true
            }
            ?.categoryName
    }

    // Stream IDs decide when both channels have one; otherwise the channel IDs are compared.
    private fun isSameChannel(lhs: Channel, rhs: Channel): Boolean {
        val lhsStreamId = lhs.streamId
        val rhsStreamId = rhs.streamId
        return if (lhsStreamId != null && rhsStreamId != null) {
            lhsStreamId == rhsStreamId
        } else {
            lhs.id == rhs.id
        }
    }
}
