package com.talvalor.opus.media.player.services.parsers

/**
 * Resultado de uma verificação de redirecionamento Xtream.
 *
 * [redirect] indica se houve redirecionamento e [toURL] contém o destino, se houver.
 */
data class XtreamRedirectResult(
    val redirect: Boolean,
    val toURL: String?,
)
