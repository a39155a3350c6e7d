/*
 * Immutable snapshot of daily budget pacing, flagging whether a minimum or maximum bound applied.
 */
package com.raldera.quickaccounting.ui

data class DailyBudgetPacing(
    val baseDailyBudget: Double,
    val carryover: Double,
    val targetDailyBudget: Double,
    val remainingToday: Double,
    val minApplied: Boolean,
    val maxApplied: Boolean
)
