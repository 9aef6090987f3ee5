/*
 * Builds one Json configuration as a top-level value, created once, so every encoder and decoder
 * shares the same instance.
 */
package com.talvalor.opus.media.player.core.network

import kotlinx.serialization.json.Json

/**
 * The one Json setup shared by the API client and the playlist parsers. Unknown keys are
 * skipped because servers add fields; defaults are not encoded, so null optional request
 * fields are left out of the body.
 */
val opusJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
}
