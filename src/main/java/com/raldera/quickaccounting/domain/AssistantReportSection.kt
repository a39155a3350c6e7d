/*
 * Middle level of the report tree: groups `AssistantReportItem` and `AssistantReportAction` lists
 * under one card, beside its own markdown text.
 */
package com.raldera.quickaccounting.domain

data class AssistantReportSection(
    val type: String = "",
    val title: String = "",
    val items: List<AssistantReportItem> = emptyList(),
    val actions: List<AssistantReportAction> = emptyList(),
    val markdown: String = "",
    val rawJson: String = "{}"
)
