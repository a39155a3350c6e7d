/*
 * Holds a plan id and a mode as two plain strings, compared by value.
 */
package com.raldera.quickaccounting.domain

data class PlannedBudgetMutation(
    val planId: String,
    val mode: String
)
