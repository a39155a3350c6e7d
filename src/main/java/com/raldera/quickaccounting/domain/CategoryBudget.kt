/*
 * Budget amount for one category, keyed by category name rather than id.
 */
package com.raldera.quickaccounting.domain

data class CategoryBudget(
    val categoryName: String,
    val amount: Double,
)
