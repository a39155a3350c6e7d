/*
 * Immutable label, amount and category record whose id defaults to a random "template-" prefixed
 * UUID.
 */
package com.raldera.quickaccounting.domain

import java.util.UUID

data class QuickTemplateItem(
    val id: String = "template-${UUID.randomUUID()}",
    val label: String,
    val amount: Double,
    val category: String,
)
