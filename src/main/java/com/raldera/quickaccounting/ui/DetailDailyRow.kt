/*
 * Immutable row pairing a calendar date with an amount and an entry count.
 */
package com.raldera.quickaccounting.ui

import java.time.LocalDate

private data class DetailDailyRow(
    val date: LocalDate,
    val amount: Double,
    val count: Int
)
