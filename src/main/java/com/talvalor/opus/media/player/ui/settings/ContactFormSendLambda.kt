/*
 * Sends the contact form's trimmed email and message, together with build and device details, as a
 * support request, and then reports the outcome through Compose state. Failures while building or
 * sending the request are caught and become the failed text in errorState. On success a success
 * popup is shown and onSent runs.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.runtime.MutableState

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.BuildConfig
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.models.SupportAttributes
import com.talvalor.opus.media.player.models.SupportRequest

import kotlinx.coroutines.CoroutineScope

import java.awt.Toolkit

internal class ContactFormSendLambda(
    private val container: AppContainer,
    private val sentText: String,
    private val onSent: () -> Unit,
    private val failed: String,
    private val emailState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val device = container.device
        // Exceptions from the system properties, the screen size lookup and the send call are all
        // caught here, so any of them makes the send count as failed.
        val ok = runCatching {
            val request = SupportRequest(
                email = emailState.value.trim(),
                message = messageState.value.trim(),
                attributes = SupportAttributes(
                    platform = BuildConfig.PLATFORM,
                    version = BuildConfig.VERSION_NAME,
                    deviceId = device.id,
                    accountId = container.authManager.masterId ?: "",
                    deviceType = "desktop",
                    deviceModel = device.model,
                    deviceBrand = "PC",
                    deviceOsVersion = System.getProperty("os.version") ?: "",
                    deviceOs = System.getProperty("os.name") ?: "",
                    width = Toolkit.getDefaultToolkit().screenSize.width.toDouble(),
                    height = Toolkit.getDefaultToolkit().screenSize.height.toDouble(),
                    isTablet = false,
                ),
            )
            container.supportApi.sendSupportTicket(request)
        }.isSuccess
        // Cleared before the result branches, so the form leaves its sending state on success and
        // on failure alike.
        sendingState.value = false
        if (ok) {
            container.uiManager.showPopup(sentText, PopupType.SUCCESS)
            onSent()
        } else {
            errorState.value = failed
        }
    }
}
