package com.talvalor.opus.media.player.core.network

import kotlin.time.Duration
import kotlinx.serialization.serializer

/**
 * Reified B and R resolve the serializers at the call site. No body serializer is built when body
 * is null.
 */
suspend inline fun <reified B, reified R> NetworkClient.request(
    endpoint: String,
    method: HttpMethod,
    body: B? = null,
    timeout: Duration? = null,
    authenticated: Boolean = true,
): R = request(
    endpoint = endpoint,
    method = method,
    body = body,
    bodySerializer = body?.let { serializer<B>() },
    responseSerializer = serializer<R>(),
    timeout = timeout,
    authenticated = authenticated,
)

/**
 * Unit is the body type because a GET passes no body, so bodySerializer stays null.
 */
suspend inline fun <reified R> NetworkClient.get(
    endpoint: String,
    authenticated: Boolean = true,
): R = request<Unit, R>(
    endpoint = endpoint,
    method = HttpMethod.GET,
    authenticated = authenticated,
)
