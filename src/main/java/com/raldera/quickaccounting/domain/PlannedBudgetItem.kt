/*
 * Describes a planned amount with schedule fields; only name and amount lack defaults.
 */
package com.raldera.quickaccounting.domain

import java.time.LocalDate
import java.util.UUID

/**
 * startMonth and dayOfMonth default from the system default zone, not the fixed app zone, and
 * take(7) keeps yyyy-MM.
 */
data class PlannedBudgetItem(
    val id: String = "plan-${UUID.randomUUID()}",
    val name: String,
    val amount: Double,
    val categoryName: String = "",
    val kind: String = "one_time",
    val startMonth: String = LocalDate.now().toString().take(7),
    val dayOfMonth: Int = LocalDate.now().dayOfMonth,
    val time: String = "12:00",
    val intervalMonths: Int = 1,
    val months: Int = 1,
    val enabled: Boolean = true
)
