/*
 * One session message, with its role, type, content and creation time all held as strings.
 */
package com.raldera.quickaccounting.domain

data class AssistantMessage(
    val id: String,
    val sessionId: String,
    val role: String,
    val messageType: String,
    val content: String,
    val createdAt: String
)
