package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.BookkeepingEntry

internal suspend fun AppViewModel.syncAssistantMessage(
    sessionId: String,
    content: String,
    draft: List<BookkeepingEntry>,
    clientContext: AssistantClientContext,
    onResult: (AssistantSendResult?) -> Unit
) {
    runCatching {
        val validSessionId = sessionId.ifBlank { assistantSessionId() }
        api().sendAssistantMessage(token, validSessionId, content, draft, clientContext)
    }.onSuccess(onResult).onFailure { onResult(null) }
}
