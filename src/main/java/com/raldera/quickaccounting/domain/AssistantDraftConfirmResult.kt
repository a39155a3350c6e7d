/*
 * Reports a draft confirmation's created entry ids, failure count and failed entries.
 */
package com.raldera.quickaccounting.domain

data class AssistantDraftConfirmResult(
    val draftId: String,
    val status: String,
    val createdEntryIds: List<String>,
    val failedCount: Int,
    val failedEntries: List<BookkeepingEntry> = emptyList()
)
