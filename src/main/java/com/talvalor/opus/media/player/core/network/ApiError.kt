package com.talvalor.opus.media.player.core.network

/**
 * Ağ katmanının fırlattığı hata tipleri. VM katmanı `when` ile durumları doğrudan
 * ayırabilsin diye ayrı bir sealed sınıf.
 */
sealed class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** 401 yanıtı ya da kayıtlı token olmaması */
    data object Unauthorized : ApiError("unauthorized")

    /** 2xx dışındaki HTTP durumları (401 hariç) */
    data class ServerError(val statusCode: Int) : ApiError("server error $statusCode")

    /** Yanıt gövdesi beklenen tipe decode edilemedi */
    data class DecodingError(val reason: Throwable? = null) : ApiError("decoding error", reason)

    /** Çağrı sırasında oluşan IOException: zaman aşımı, bağlantı yok, DNS, TLS, vs. */
    data object NetworkError : ApiError("network error")

    /** Yukarıdakilere girmeyen her şey; orijinal Throwable taşınıyor */
    data class Unknown(val error: Throwable) : ApiError("unknown error", error)
}
