/*
 * Ties a list of bookkeeping entries to a session and a message; the created entry ids start
 * empty.
 */
package com.raldera.quickaccounting.domain

data class AssistantDraft(
    val id: String,
    val sessionId: String,
    val messageId: String,
    val status: String,
    val draft: List<BookkeepingEntry>,
    val createdEntryIds: List<String> = emptyList(),
    val createdAt: String,
    val updatedAt: String
)
