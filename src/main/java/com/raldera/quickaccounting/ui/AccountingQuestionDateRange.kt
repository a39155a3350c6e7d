/*
 * Names a date range by label, with start and end dates; private to this file.
 */
package com.raldera.quickaccounting.ui

import java.time.LocalDate

private data class AccountingQuestionDateRange(
    val label: String,
    val startDate: LocalDate,
    val endDate: LocalDate
)
