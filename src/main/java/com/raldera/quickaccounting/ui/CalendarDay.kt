/*
 * Calendar cell holding a date and a flag for whether it belongs to the month.
 */
package com.raldera.quickaccounting.ui

import java.time.LocalDate

internal data class CalendarDay(
    val date: LocalDate,
    val inMonth: Boolean
)
