/*
 * Leaf value of a section; `amount` and `count` stay null when absent, unlike the string fields.
 */
package com.raldera.quickaccounting.domain

data class AssistantReportItem(
    val label: String = "",
    val value: String = "",
    val amount: Double? = null,
    val count: Int? = null,
    val note: String = "",
    val rawJson: String = "{}"
)
