/*
 * The budget rules of the home tab as plain functions: the daily pacing from the month budget and
 * the daily settings, the day / week / month reminders of the overview, the month's category
 * budget progress, and the advice read from them. Only expense entries count as spending.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.BookkeepingEntry
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/** The entry's date, or null when it is not yyyy-MM-dd. */
internal fun BookkeepingEntry.localDate(): LocalDate? = runCatching { LocalDate.parse(date) }.getOrNull()

/** Monday of the week that holds [day]; the week runs Monday..Sunday. */
internal fun weekStart(day: LocalDate): LocalDate = day.with(DayOfWeek.MONDAY)

private fun List<BookkeepingEntry>.spentBetween(start: LocalDate, end: LocalDate): Double =
    filter { isExpense(it) }.within(start..end).sumOf { it.amount }

/** The month budget: monthlyBudget, or the sum of the category budgets when it is not set. */
internal fun monthBudget(settings: AppSettings): Double =
    settings.monthlyBudget.takeIf { it > 0 } ?: settings.categoryBudgets.sumOf { it.amount }

/**
 * Today's budget. The base is the month budget spread over the month's days; with carryover the
 * target is what is left of the month before today spread over the days left (today included),
 * so saving earlier raises it and overspending lowers it. The target is then held at or above
 * dailyBudgetMin and at or below the maximum: dailyBudgetMax, or twice the base when
 * autoDailyBudgetMax is on (a bound of 0 means none). It is never below 0.
 */
internal fun dailyBudgetPacing(
    settings: AppSettings,
    entries: List<BookkeepingEntry>,
    today: LocalDate,
): DailyBudgetPacing {
    val budget = monthBudget(settings)
    val month = YearMonth.from(today)
    val base = budget / month.lengthOfMonth()
    val spentBefore = entries.spentBetween(month.atDay(1), today.minusDays(1))
    val daysLeft = month.lengthOfMonth() - today.dayOfMonth + 1
    val paced = if (settings.dailyBudgetCarryoverEnabled) (budget - spentBefore) / daysLeft else base
    var target = paced
    val minApplied = settings.dailyBudgetMin > 0 && target < settings.dailyBudgetMin
    if (minApplied) target = settings.dailyBudgetMin
    val max = if (settings.autoDailyBudgetMax) base * 2 else settings.dailyBudgetMax
    val maxApplied = max > 0 && target > max
    if (maxApplied) target = max
    target = target.coerceAtLeast(0.0)
    val spentToday = entries.spentBetween(today, today)
    return DailyBudgetPacing(
        baseDailyBudget = base,
        carryover = if (settings.dailyBudgetCarryoverEnabled) paced - base else 0.0,
        targetDailyBudget = target,
        remainingToday = target - spentToday,
        minApplied = minApplied,
        maxApplied = maxApplied,
    )
}

/** spent / budget; with no budget any spending counts as 100%. */
private fun ratio(spent: Double, budget: Double): Double = when {
    budget > 0 -> spent / budget
    spent > 0 -> 1.0
    else -> 0.0
}

private fun reminder(period: String, spent: Double, budget: Double, range: String, days: String) =
    BudgetReminder(period, spent, budget, ratio(spent, budget), spent > budget, range, days)

/**
 * Day, week and month reminders: the day's budget is the pacing target, the week's is seven base
 * days, the month's is the month budget.
 */
internal fun budgetOverview(settings: AppSettings, entries: List<BookkeepingEntry>, today: LocalDate): BudgetOverview {
    val pacing = dailyBudgetPacing(settings, entries, today)
    val month = YearMonth.from(today)
    val monday = weekStart(today)
    val sunday = monday.plusDays(6)
    val daysLeft = month.lengthOfMonth() - today.dayOfMonth + 1
    return BudgetOverview(
        day = reminder("今日", entries.spentBetween(today, today), pacing.targetDailyBudget,
            "${today.monthValue}月${today.dayOfMonth}日", "今天"),
        week = reminder("本周", entries.spentBetween(monday, sunday), pacing.baseDailyBudget * 7,
            "${monday.monthValue}月${monday.dayOfMonth}日 - ${sunday.monthValue}月${sunday.dayOfMonth}日",
            "剩 ${7 - today.dayOfWeek.value} 天"),
        month = reminder("本月", entries.spentBetween(month.atDay(1), month.atEndOfMonth()), monthBudget(settings),
            "${month.year}年${month.monthValue}月", "剩 $daysLeft 天"),
        dailyBudgetBase = pacing.baseDailyBudget,
        dailyCarryover = pacing.carryover,
        dailyBudgetTarget = pacing.targetDailyBudget,
    )
}

/** This month's spending against each category budget, in the order of the settings. */
internal fun categoryBudgetProgress(
    settings: AppSettings,
    entries: List<BookkeepingEntry>,
    today: LocalDate,
): List<CategoryBudgetProgress> {
    val month = YearMonth.from(today)
    return settings.categoryBudgets.map { budget ->
        val spent = entries
            .filter { it.categoryName == budget.categoryName }
            .spentBetween(month.atDay(1), month.atEndOfMonth())
        CategoryBudgetProgress(budget.categoryName, spent, budget.amount, ratio(spent, budget.amount))
    }
}

/** One advice per exceeded or nearly used (80%) period or category budget; otherwise one all-clear. */
internal fun budgetAdvice(
    overview: BudgetOverview,
    categories: List<CategoryBudgetProgress> = emptyList(),
): List<BudgetAdvice> {
    val advice = mutableListOf<BudgetAdvice>()
    listOf(overview.day, overview.week, overview.month).forEach {
        when {
            it.exceeded -> advice += BudgetAdvice(
                "${it.period}已超支 ¥${money(-it.remaining)}，请暂停非必要支出",
                BudgetAdviceSeverity.Danger,
            )
            it.ratio >= 0.8 -> advice += BudgetAdvice(
                "${it.period}已用 ${(it.ratio * 100).toInt()}%，剩 ¥${money(it.remaining)}",
                BudgetAdviceSeverity.Warning,
            )
        }
    }
    categories.filter { it.budget > 0 && it.exceeded }.forEach {
        advice += BudgetAdvice("${it.categoryName}已用完分类预算 ¥${money(it.budget)}", BudgetAdviceSeverity.Danger)
    }
    if (advice.isEmpty()) advice += BudgetAdvice("预算充足，保持当前节奏", BudgetAdviceSeverity.Normal)
    return advice
}
