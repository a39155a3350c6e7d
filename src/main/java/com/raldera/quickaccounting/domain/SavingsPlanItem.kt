/*
 * Immutable savings plan record where every field but name has a default, so a name alone builds
 * an item.
 */
package com.raldera.quickaccounting.domain

import java.time.LocalDate
import java.util.UUID

/**
 * The default startDate is today's yyyy-MM-dd string, computed again on each construction.
 */
data class SavingsPlanItem(
    val id: String = "saving-${UUID.randomUUID()}",
    val name: String,
    val type: String = "flexible",
    val targetAmount: Double = 0.0,
    val savedAmount: Double = 0.0,
    val periodAmount: Double = 0.0,
    val totalPeriods: Int = 1,
    val completedPeriods: Int = 0,
    val startDate: String = LocalDate.now().toString(),
    val enabled: Boolean = true,
)
