/*
 * Plain value of four strings nested in `AssistantReportCard`; each defaults to empty.
 */
package com.raldera.quickaccounting.domain

data class AssistantReportRange(
    val label: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val unit: String = ""
)
