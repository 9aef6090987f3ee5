package com.talvalor.opus.media.player.ui.components

/** Button intents. */
enum class ButtonStyle { PRIMARY, SECONDARY, GHOST, DANGER }
