/*
 * Pairs an action type with its JSON arguments, which default to an empty object.
 */
package com.raldera.quickaccounting.domain

data class AssistantClientAction(
    val type: String,
    val argumentsJson: String = "{}"
)
