/*
 * Plain value holding a type, label, target and arguments text; every field defaults, so
 * `argumentsJson` starts as an empty JSON object.
 */
package com.raldera.quickaccounting.domain

data class AssistantReportAction(
    val type: String = "",
    val label: String = "",
    val target: String = "",
    val argumentsJson: String = "{}"
)
