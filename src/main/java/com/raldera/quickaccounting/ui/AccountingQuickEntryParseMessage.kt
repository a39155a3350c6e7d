/*
 * Pairs a text with a list of bookkeeping entries; neither field has a default.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.BookkeepingEntry

data class AccountingQuickEntryParseMessage(
    val text: String,
    val entries: List<BookkeepingEntry>
)
