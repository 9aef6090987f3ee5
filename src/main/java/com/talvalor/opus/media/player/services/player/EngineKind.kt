package com.talvalor.opus.media.player.services.player

/** Which native engine backs a session. Drives progressive fallback. */
enum class EngineKind { VLC }
