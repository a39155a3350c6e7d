/*
 * Holds one bookkeeping entry as an immutable value. Updates go through the data class copy, and
 * equality compares every field, including the generated id.
 */
package com.raldera.quickaccounting.domain

import java.util.UUID

/**
 * Leaving out id gives each construction a fresh random UUID with a "local-" prefix. Tag ids and
 * tag names are kept as two separate lists.
 */
data class BookkeepingEntry(
    val id: String = "local-${UUID.randomUUID()}",
    val type: String,
    val transactionKind: String,
    val amount: Double,
    val item: String,
    val categoryId: String,
    val categoryName: String,
    val date: String,
    val time: String,
    val note: String,
    val rawText: String,
    val tagIds: List<String> = emptyList(),
    val tagNames: List<String> = emptyList(),
    val generatedPlanId: String = "",
    val generatedPlanOccurrence: String = "",
    val locked: Boolean = false,
    val lockReason: String = "",
    val needsReview: Boolean = false,
    val warnings: List<String> = emptyList(),
    val confidence: String = "medium",
    val confidenceScore: Int = 0,
)
