/*
 * Saves one quick-entry text by showing a pending placeholder, getting draft entries, and posting
 * each draft with createEntry. Drafts come from classifyLocalQuickEntriesWithAi when local entries
 * exist, and from the assistant quick-draft API otherwise. Every path removes the placeholder in a
 * later _state.update. It is replaced by server data after a save, or by a manual-review entry
 * when nothing usable came back or the call threw.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.data.LedgerData
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.BookkeepingEntry
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.update

@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown")
internal suspend fun AppViewModel.saveQuickEntryWithAiBody(
    raw: String,
    localEntries: List<BookkeepingEntry>,
) {
    // LocalDate.toString gives ISO yyyy-MM-dd, and the pattern gives a 24-hour time such as 09:05.
    val today = LocalDate.now().toString()
    val nowTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    // Placeholder shown in the list while the AI parses the input
    val pending = BookkeepingEntry(
        id = "ai-pending-${UUID.randomUUID()}",
        entryType = "expense",
        type = "expense",
        amount = 0.0,
        description = raw,
        ledgerID = "",
        categoryName = "AI解析中",
        date = today,
        time = nowTime,
        note = "",
        rawInput = raw,
        status = "ai_pending",
        version = 0,
    )
    // The placeholder joins the pending list under the same comparator, so list order stays
    // consistent.
    _state.update { current -> current.copy(pendingAiEntries = (current.pendingAiEntries + pending).sortedWith(AppViewModel.entryComparator)) }

    // Any exception from either source goes to onFailure instead of escaping.
    runCatching {
        if (localEntries.isNotEmpty()) {
            classifyLocalQuickEntriesWithAi(localEntries)
        } else {
            api().createAssistantQuickDraft(
                token = token,
                text = raw,
                context = AssistantClientContext(
                    appVersionCode = 140,
                    appVersionName = "0.1.139",
                    supportsMultipleDrafts = true,
                ),
                timeoutMillis = 15000,
            )
        }
    }.onSuccess { draftEntries ->
        val entries = draftEntries.ifEmpty { filterHighConfidenceQuickEntries(localEntries) }
        // Entries are the drafts, or, if those are empty, the high-confidence subset of
        // localEntries.
        if (entries.isNotEmpty()) {
            var latestData: LedgerData? = null
            var successCount = 0
            // Each entry is posted separately and its failure is swallowed, so one bad entry does
            // not stop the rest. latestData keeps the response of the last successful post.
            entries.forEach { entry ->
                runCatching {
                    latestData = api().createEntry(token, entry)
                    successCount++
                }
            }
            _state.update { current ->
                val remainingPending = current.pendingAiEntries.filterNot { it.id == pending.id }
                // A positive successCount means latestData was assigned, so the !! holds. For
                // example, if 2 of 3 posts succeed, the plural message shows 2.
                if (successCount > 0) {
                    val data = latestData!!
                    val successMessage = if (successCount > 1) {
                        "AI 已保存 $successCount 笔记录"
                    } else {
                        "AI 已保存一笔记录"
                    }
                    // The last response's entries and settings replace the state wholesale.
                    current.copy(
                        entries = data.entries.sortedWith(AppViewModel.entryComparator),
                        pendingAiEntries = remainingPending,
                        settings = data.settings,
                        message = successMessage,
                    )
                } else {
                    current.copy(pendingAiEntries = remainingPending, message = "AI 解析成功但保存失败")
                }
            }
        } else {
            // The first local entry, or else the placeholder itself, becomes the manual-review
            // entry.
            val fallback = toManualReviewQuickEntry(localEntries.firstOrNull() ?: pending)
            _state.update { current ->
                current.copy(
                    pendingAiEntries = (current.pendingAiEntries.filterNot { it.id == pending.id } + fallback).sortedWith(AppViewModel.entryComparator),
                    message = "没有识别出完整账单，请手动确认",
                )
            }
        }
    }.onFailure { throwable ->
        val reason = throwable.message.orEmpty()
        val fallback = toManualReviewQuickEntry(localEntries.firstOrNull() ?: pending)
        _state.update { current ->
            current.copy(
                pendingAiEntries = (current.pendingAiEntries.filterNot { it.id == pending.id } + fallback).sortedWith(AppViewModel.entryComparator),
                message = when {
                    // The timeout check ignores case. A blank message gets the generic text, and
                    // any other message is shown as is.
                    reason.contains("timeout", ignoreCase = true) -> "AI 解析超时，请稍后重试"
                    reason.isBlank() -> "AI 解析失败"
                    else -> reason
                },
            )
        }
    }
}
