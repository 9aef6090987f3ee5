/*
 * Sealed Exception hierarchy, so a when over its three failure cases can be exhaustive.
 */
package com.talvalor.opus.media.player.models

sealed class SupportRequestError : Exception() {
    data object InvalidURL : SupportRequestError()
    data class ServerMessage(val serverMessage: String) : SupportRequestError()
    data object RequestFailed : SupportRequestError()
}
