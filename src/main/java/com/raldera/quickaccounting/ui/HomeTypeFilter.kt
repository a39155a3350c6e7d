/*
 * Filters entries by type (all, expense or income), each with a label.
 */
package com.raldera.quickaccounting.ui

internal enum class HomeTypeFilter(val label: String) {
    All("全部"),
    Expense("支出"),
    Income("收入")
}
