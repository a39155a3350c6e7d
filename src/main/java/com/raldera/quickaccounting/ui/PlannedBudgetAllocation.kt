/*
 * Pairs a PlannedBudgetItem with the amount allocated to it.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.PlannedBudgetItem

data class PlannedBudgetAllocation(
    val item: PlannedBudgetItem,
    val amount: Double
)
