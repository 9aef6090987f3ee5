package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

//variabili passate
//"playlistId": id della playlist a cui riferirsi
//"lang": specifica la lingua
@Serializable
data class AISuggestRequest(
    val playlistId: String,
    val lang: String
)
