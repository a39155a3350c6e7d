/*
 * Holds one period's spending against its budget; both labels default to empty strings.
 */
package com.raldera.quickaccounting.ui

/**
 * 单行预算状态。[remaining] 为预算减去已花费。
 */
data class BudgetReminder(
    val period: String,
    val spent: Double,
    val budget: Double,
    val ratio: Double,
    val exceeded: Boolean,
    val rangeLabel: String = "",
    val remainingDaysLabel: String = ""
) {
    /**
     * Set at construction, so copy() recomputes it; negative when overspent, e.g. 100 - 130 = -30.
     */
    val remaining: Double = budget - spent
}
