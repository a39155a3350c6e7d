/*
 * Pairs a spending category name with an amount and a count of entries.
 */
package com.raldera.quickaccounting.ui

data class SpendingCategorySummary(
    val name: String,
    val amount: Double,
    val count: Int,
)
