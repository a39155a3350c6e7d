/*
 * Two quick-entry modes, each carrying the label text shown for it.
 */
package com.raldera.quickaccounting.ui

internal enum class QuickEntryMode(val label: String) {
    Expense("记账"),
    Saving("省钱"),
}
