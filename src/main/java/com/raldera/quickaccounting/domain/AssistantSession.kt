/*
 * Holds a conversation's id and title, with creation and update times kept as plain strings.
 */
package com.raldera.quickaccounting.domain

data class AssistantSession(
    val id: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String
)
