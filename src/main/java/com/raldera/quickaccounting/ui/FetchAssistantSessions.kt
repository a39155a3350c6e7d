/*
 * Loads up to 50 assistant sessions for the current token and reports any failure to onResult as
 * an empty list.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AssistantSession

internal suspend fun AppViewModel.fetchAssistantSessions(
    onResult: (List<AssistantSession>) -> Unit,
) {
    runCatching { api().listAssistantSessions(token, limit = 50).data }
        .onSuccess { onResult(it) }
        .onFailure { onResult(emptyList()) }
}
