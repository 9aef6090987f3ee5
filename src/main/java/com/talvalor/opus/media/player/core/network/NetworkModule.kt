package com.talvalor.opus.media.player.core.network

import com.talvalor.opus.media.player.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object NetworkModule {

    private const val CONNECT_TIMEOUT_SECONDS = 15L
    /**
     * OkHttp applies the read timeout to each gap between reads, not to the whole call.
     */
    private const val READ_TIMEOUT_SECONDS = 30L

    /**
     * Builds the OkHttpClient with timeouts and connection retry; in debug
     * adds a logging interceptor.
     */
    fun provideOkHttpClient(): OkHttpClient {
        // retryOnConnectionFailure lets OkHttp retry a failed connection before the caller sees an
        // error.
        val builder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        // Logging is added only in debug builds, so release traffic is never logged.
        if (BuildConfig.DEBUG) {
            builder.addInterceptor(
                HttpLoggingInterceptor().apply {
                    // BASIC: only method/url/status; bodies are not logged.
                    level = HttpLoggingInterceptor.Level.BASIC
                },
            )
        }

        return builder.build()
    }
}
