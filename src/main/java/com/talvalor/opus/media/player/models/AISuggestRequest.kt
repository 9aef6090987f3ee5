package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

//variables passed
//"playlistId": id of the playlist to refer to
//"lang": specifies the language
@Serializable
data class AISuggestRequest(
    val playlistId: String,
    val lang: String
)
