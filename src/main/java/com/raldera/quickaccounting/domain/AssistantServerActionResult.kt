/*
 * Describes one server-side action's outcome; artifactsJson defaults to an empty JSON object, and
 * reportCard stays null unless one is supplied.
 */
package com.raldera.quickaccounting.domain

data class AssistantServerActionResult(
    val type: String,
    val ok: Boolean,
    val status: String,
    val summary: String,
    val message: String,
    val nextActions: List<String> = emptyList(),
    val artifactsJson: String = "{}",
    val reportCard: AssistantReportCard? = null
)
