/*
 * Pairs a voice input's transcript and provider with the send outcome it produced.
 */
package com.raldera.quickaccounting.domain

data class AssistantVoiceResult(
    val transcript: String,
    val provider: String,
    val result: AssistantSendResult
)
