/*
 * Top of the report tree: holds one `AssistantReportRange` and a list of `AssistantReportSection`;
 * with all defaults it has no sections.
 */
package com.raldera.quickaccounting.domain

data class AssistantReportCard(
    val type: String = "",
    val title: String = "",
    val range: AssistantReportRange = AssistantReportRange(),
    val generatedAt: String = "",
    val sections: List<AssistantReportSection> = emptyList(),
    val markdownFallback: String = "",
    val rawJson: String = "{}"
)
