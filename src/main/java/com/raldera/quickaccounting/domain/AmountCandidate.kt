/*
 * Pairs a parsed monetary amount with its reason, integer score and source text.
 */
package com.raldera.quickaccounting.domain

data class AmountCandidate(
    val amount: Double,
    val reason: String,
    val score: Int,
    val text: String
)
