/*
 * One summary row: a name paired with an amount and a count.
 */
package com.raldera.quickaccounting.ui

internal data class ProfileEntrySummaryRow(
    val name: String,
    val amount: Double,
    val count: Int
)
