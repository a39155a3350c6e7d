/*
 * Groups three saving amounts: today, week and month.
 */
package com.raldera.quickaccounting.ui

private data class SavingSummary(
    val today: Double,
    val week: Double,
    val month: Double,
)
