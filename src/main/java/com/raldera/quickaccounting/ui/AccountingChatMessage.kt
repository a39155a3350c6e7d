package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.domain.AssistantServerActionResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import java.time.Instant

/**
 * 記帳助手 Chat UI 上的一則訊息。
 *
 * @property entries Bot 草稿可能包含多張帳目。
 * @property pendingConfirmation `true` 代表這張帳目卡仍在等待使用者確認。
 */
data class AccountingChatMessage(
    val id: String = "chat-${System.nanoTime()}",
    val role: AccountingChatRole,
    val text: String,
    val createdAt: String = Instant.now().toString(),
    val entries: List<BookkeepingEntry> = emptyList(),
    val pendingConfirmation: Boolean = false,
    val draftStatus: AccountingDraftStatus? = null,
    val serverDraftId: String = "",
    val serverSynced: Boolean = false,
    val serverActionResults: List<AssistantServerActionResult> = emptyList()
)
