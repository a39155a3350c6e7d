/*
 * Pairs an advice text with its severity level in one immutable value.
 */
package com.raldera.quickaccounting.ui

data class BudgetAdvice(
    val text: String,
    val severity: BudgetAdviceSeverity
)
