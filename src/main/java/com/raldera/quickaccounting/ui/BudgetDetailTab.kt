/*
 * File-private detail tabs, each carrying a fixed display label string.
 */
package com.raldera.quickaccounting.ui

private enum class BudgetDetailTab(val label: String) {
    Overview("总览"),
    Category("分类预算"),
    Plan("计划支出")
}
