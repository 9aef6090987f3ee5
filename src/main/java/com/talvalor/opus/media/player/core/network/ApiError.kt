package com.talvalor.opus.media.player.core.network

/**
 * Error types thrown by the network layer. A separate sealed class so the VM layer
 * can tell the cases apart directly with `when`.
 */
sealed class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** A 401 response or no stored token */
    data object Unauthorized : ApiError("unauthorized")

    /** HTTP statuses outside 2xx (except 401) */
    data class ServerError(val statusCode: Int) : ApiError("server error $statusCode")

    /** The response body could not be decoded into the expected type */
    data class DecodingError(val reason: Throwable? = null) : ApiError("decoding error", reason)

    /** IOException raised during the call: timeout, no connection, DNS, TLS, etc. */
    data object NetworkError : ApiError("network error")

    /** Everything not covered above; carries the original Throwable */
    data class Unknown(val error: Throwable) : ApiError("unknown error", error)
}
