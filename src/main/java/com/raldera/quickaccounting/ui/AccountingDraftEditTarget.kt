/*
 * Points at one entry in a chat message's entries by message id and index.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

internal data class AccountingDraftEditTarget(
    val messageId: String,
    val entryIndex: Int,
    val entry: BookkeepingEntry
)
