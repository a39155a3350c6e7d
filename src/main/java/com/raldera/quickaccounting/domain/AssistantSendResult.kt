/*
 * Carries the outcome of sending one message: the user and assistant messages, an optional draft,
 * action names, and any client or server action results, which default to empty lists.
 */
package com.raldera.quickaccounting.domain

data class AssistantSendResult(
    val userMessage: AssistantMessage,
    val assistantMessage: AssistantMessage,
    val draft: AssistantDraft?,
    val actions: List<String>,
    val clientActions: List<AssistantClientAction> = emptyList(),
    val serverActionResults: List<AssistantServerActionResult> = emptyList()
)
