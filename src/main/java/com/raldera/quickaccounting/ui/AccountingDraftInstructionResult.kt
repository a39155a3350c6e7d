/*
 * Carries the chosen action with its resulting entries and reply text, both defaulting to empty.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

data class AccountingDraftInstructionResult(
    val action: AccountingDraftInstructionAction,
    val entries: List<BookkeepingEntry> = emptyList(),
    val reply: String = ""
)
