package com.raldera.quickaccounting.ui

import android.util.Base64

import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantVoiceResult

internal suspend fun AppViewModel.syncAssistantVoice(
    sessionId: String,
    audioBytes: ByteArray,
    clientContext: AssistantClientContext,
    onResult: (AssistantVoiceResult?) -> Unit
) {
    runCatching {
        val validSessionId = sessionId.ifBlank { assistantSessionId() }
        val base64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
        api().sendAssistantVoice(token, validSessionId, base64, clientContext)
    }.onSuccess(onResult).onFailure { onResult(null) }
}
