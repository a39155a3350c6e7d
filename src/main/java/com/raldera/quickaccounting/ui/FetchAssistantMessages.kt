/*
 * Fetches the newest 100 messages of one session (the server's first page, oldest first), and a
 * thrown error reaches onResult as an empty list, which looks the same as a session with no messages.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AssistantMessage

internal suspend fun AppViewModel.fetchAssistantMessages(
    sessionId: String,
    onResult: (List<AssistantMessage>) -> Unit,
) {
    runCatching { api().listAssistantMessages(token, sessionId, limit = 100).data }
        .onSuccess { onResult(it) }
        .onFailure { onResult(emptyList()) }
}
