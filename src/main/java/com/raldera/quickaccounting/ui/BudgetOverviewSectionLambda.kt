/*
 * Wraps BudgetOverviewSection as a composable ColumnScope lambda object; the click handler,
 * overview, amount and ratio are fixed when it is built.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class BudgetOverviewSectionLambda(
    private val onClick: () -> Unit,
    private val overview: BudgetOverview,
    private val amount: Long,
    private val ratio: Double,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The ColumnScope receiver is ignored; each invocation redraws the section from the same
        // four values.
        BudgetOverviewSection(onClick, overview, amount, ratio)
    }
}
