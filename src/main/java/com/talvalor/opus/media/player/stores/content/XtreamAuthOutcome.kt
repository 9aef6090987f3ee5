/*
 * Lists four outcomes of an Xtream authentication attempt, and only Authorized carries an
 * XtreamAuthResult.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.services.parsers.XtreamAuthResult

internal sealed interface XtreamAuthOutcome {
    data class Authorized(val result: XtreamAuthResult) : XtreamAuthOutcome

    data object Rejected : XtreamAuthOutcome

    data object Aborted : XtreamAuthOutcome

    data object Failed : XtreamAuthOutcome
}
