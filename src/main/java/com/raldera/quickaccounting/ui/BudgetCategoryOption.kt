/*
 * Pairing of a category name with its display label.
 */
package com.raldera.quickaccounting.ui

internal data class BudgetCategoryOption(
    val categoryName: String,
    val label: String
)
