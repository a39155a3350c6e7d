/*
 * Groups the day, week and month reminders with daily budget figures; base and target default to
 * the day budget, and carryover defaults to zero.
 */
package com.raldera.quickaccounting.ui

/**
 * 预算总览。day/week/month 各自承载限额、花费、比例和超预算状态；
 * [primary] 取第一个超预算的一档，否则取第一个比例达到 80% 的一档。
 */
data class BudgetOverview(
    val day: BudgetReminder,
    val week: BudgetReminder,
    val month: BudgetReminder,
    val dailyBudgetBase: Double = day.budget,
    val dailyCarryover: Double = 0.0,
    val dailyBudgetTarget: Double = day.budget
) {
    /**
     * Recomputed on every read in day, week, month order, with exceeded checked first; a week at
     * ratio 0.9 loses to an exceeded month, and the result is null when neither check matches.
     */
    val primary: BudgetReminder?
        get() = listOf(day, week, month).firstOrNull { it.exceeded }
            ?: listOf(day, week, month).firstOrNull { it.ratio >= 0.80 }
}
