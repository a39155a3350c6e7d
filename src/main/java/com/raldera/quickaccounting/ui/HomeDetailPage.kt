/*
 * Enumerates the Main page and seven named detail pages as fixed constants.
 */
package com.raldera.quickaccounting.ui

internal enum class HomeDetailPage {
    Main,
    Today,
    TodayBudget,
    Week,
    Month,
    MonthAverage,
    Budget,
    Saving
}
