/*
 * Lists the kinds a HomeDetailSheet can carry in its kind field, from page actions and breakdowns
 * to budget, trend, calendar and per-category or per-day record views.
 */
package com.raldera.quickaccounting.ui

internal enum class HomeDetailSheetKind {
    PageActions,
    CategoryBreakdown,
    HourDistribution,
    RecordList,
    BudgetAdvice,
    CategoryBudget,
    TimeBudget,
    Reminder,
    WeeklyTrend,
    DailyBreakdown,
    MonthCalendar,
    MonthTrend,
    CategoryRanking,
    WeekAverage,
    SpendingIntensity,
    OptimizationAdvice,
    BudgetHealth,
    BudgetTrend,
    BudgetSettings,
    CategoryRecords,
    DayRecords
}
