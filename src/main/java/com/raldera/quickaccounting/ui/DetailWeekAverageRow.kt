/*
 * Immutable row pairing a text label with an average and a total.
 */
package com.raldera.quickaccounting.ui

private data class DetailWeekAverageRow(
    val label: String,
    val average: Double,
    val total: Double
)
