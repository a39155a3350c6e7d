/*
 * Sends the user's quick-entry text, the local draft and client context to the assistant session,
 * and passes the suggested draft entries to onResult, or null if there are none or the request
 * fails.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.BuildConfig
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.BookkeepingEntry

internal suspend fun AppViewModel.requestQuickEntryParse(
    content: String,
    localDraft: List<BookkeepingEntry>,
    localCategoryName: String?,
    localWarnings: List<String>,
    onResult: (List<BookkeepingEntry>?) -> Unit,
) {
    // Any exception from the client lookup, session lookup or send is caught and turned into null.
    runCatching {
        val client = api()
        // The token is read before the session id is resolved.
        val authToken = token
        val sessionId = assistantSessionId()
        // Only the local category name and warnings come from the caller, and the other context
        // fields are fixed.
        val requestContext = AssistantClientContext(
            versionCode = BuildConfig.VERSION_CODE,
            versionName = BuildConfig.VERSION_NAME,
            localParseCategoryName = localCategoryName.orEmpty(),
            localParseWarnings = localWarnings,
        )
        // If either nested draft level is missing or the list is empty, the result is null, so the
        // caller gets null both when nothing is suggested and when the request fails.
        client.sendAssistantMessage(
            token = authToken,
            sessionId = sessionId,
            content = content,
            draft = localDraft,
            clientContext = requestContext,
            readTimeoutMs = 15_000,
        ).draft?.draft?.takeIf(List<BookkeepingEntry>::isNotEmpty)
    }
        .onSuccess(onResult)
        .onFailure { onResult(null) }
}
