package com.talvalor.opus.media.player.ui.components

/**
 * The playlist avatar catalogue. The setting stores the id; rendering maps it
 * back to a resource at `drawable/avatars/<id>.png`.
 */
object PlaylistAvatars {

  /**
   * Known avatar ids, in display order. The default illustration leads.
   */
  val ids: Set<String> = setOf(
    "default", "robot", "gentleman", "cat", "dog", "penguin", "coconut",
    "robot-peace", "tv", "clapper", "popcorn", "sun", "llama", "parrot",
    "hoodie", "cactus", "beach",
  )

  /**
   * Resource path of the avatar for [id] — `drawable/avatars/<id>.png`. Unknown
   * or null ids fall back to the default illustration.
   */
  fun resourcePath(id: String?): String {
    // Only catalogue ids pass. Null, empty or unrecognised ids become "default", so the returned
    // path always names a listed avatar.
    val resolved = id?.takeIf { it in ids } ?: "default"
    return "drawable/avatars/$resolved.png"
  }

}
