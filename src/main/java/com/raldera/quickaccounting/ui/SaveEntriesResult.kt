/*
 * Outcome of a batch save; when omitted, the counts default to zero and the list of failed entries
 * to empty.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

data class SaveEntriesResult(
    val success: Boolean,
    val message: String,
    val savedCount: Int = 0,
    val failedCount: Int = 0,
    val failedEntries: List<BookkeepingEntry> = emptyList(),
)
