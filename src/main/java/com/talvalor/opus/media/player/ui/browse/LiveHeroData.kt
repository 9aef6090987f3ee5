package com.talvalor.opus.media.player.ui.browse

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing

/**
 * What the Live Channels hero tile needs from its host: programme guide
 * lookups and the live-category title.
 */
interface LiveHeroData {
  /** The category title a channel belongs to (the hero's chip), or null. */
  fun liveCategoryName(channel: Channel): String?

  /** Fetch a channel's programme guide, or null. */
  suspend fun livePrograms(streamID: String): List<EPGListing>?

  /** The programme airing right now within [programs], or null. */
  fun currentProgram(programs: List<EPGListing>): EPGListing?

  /** The programme airing after [current], or null. */
  fun nextProgram(programs: List<EPGListing>, current: EPGListing?): EPGListing?
}
