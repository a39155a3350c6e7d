/*
 * Fixed set of date filter choices, each carrying the display label shown for it.
 */
package com.raldera.quickaccounting.ui

internal enum class HomeDateFilter(val label: String) {
    All("全部"),
    Today("今天"),
    Yesterday("昨天"),
    ThisWeek("本周"),
    ThisMonth("本月"),
    Custom("自定义")
}
