/*
 * Holds an immutable snapshot of screen state whose defaults describe app start: booting, not
 * loading, no user, empty entry and pending AI lists, default settings and no toast.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.User

data class AppUiState(
    val isBooting: Boolean = true,
    val isLoading: Boolean = false,
    val user: User? = null,
    val entries: List<BookkeepingEntry> = emptyList(),
    val pendingAiEntries: List<BookkeepingEntry> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val toast: String? = null,
)
