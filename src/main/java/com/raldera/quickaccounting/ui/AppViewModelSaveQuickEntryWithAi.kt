/*
 * Saves one quick-entry text by showing a pending placeholder, getting draft entries, and posting
 * each draft with createEntry. Drafts come from classifyLocalQuickEntriesWithAi when local entries
 * exist, and from the assistant quick-draft API otherwise. Every path removes the placeholder in a
 * later _state.update. It is replaced by server data after a save, or by manual-review entries
 * when nothing usable came back or the call threw.
 */
package com.raldera.quickaccounting.ui

import com.raldera.quickaccounting.BuildConfig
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
    note: String = "",
) {
    // LocalDate.toString gives ISO yyyy-MM-dd, and the pattern gives a 24-hour time such as 09:05.
    val today = LocalDate.now().toString()
    val nowTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    // Placeholder shown in the list while the AI parses the input
    val pending = BookkeepingEntry(
        id = "ai-pending-${UUID.randomUUID()}",
        type = "expense",
        transactionKind = "expense",
        amount = 0.0,
        item = raw,
        categoryId = "",
        categoryName = "AI解析中",
        date = today,
        time = nowTime,
        note = note,
        rawText = raw,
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
                content = raw,
                clientContext = AssistantClientContext(
                    versionCode = BuildConfig.VERSION_CODE,
                    versionName = BuildConfig.VERSION_NAME,
                ),
                readTimeoutMs = 15000,
            )
        }
    }.onSuccess { draftEntries ->
        val entries = draftEntries.ifEmpty { localEntries.filterHighConfidenceQuickEntries() }
            .map { if (note.isEmpty()) it else it.copy(note = note) }
        // Entries are the drafts, or, if those are empty, the high-confidence subset of
        // localEntries.
        if (entries.isNotEmpty()) {
            var latestData: LedgerData? = null
            var successCount = 0
            val failed = mutableListOf<BookkeepingEntry>()
            // Each entry is posted separately and a failed one is left for manual review, so one bad
            // entry does not stop the rest. latestData keeps the response of the last successful post.
            entries.forEach { entry ->
                runCatching {
                    latestData = api().createEntry(token, entry)
                    successCount++
                }.onFailure { failed += entry.toManualReviewQuickEntry() }
            }
            _state.update { current ->
                val remainingPending = (current.pendingAiEntries.filterNot { it.id == pending.id } + failed)
                    .sortedWith(AppViewModel.entryComparator)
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
                        toast = successMessage,
                    )
                } else {
                    current.copy(pendingAiEntries = remainingPending, toast = "AI 解析成功但保存失败")
                }
            }
        } else {
            // Every local entry, or else the placeholder itself, becomes a manual-review entry.
            val fallback = localEntries.ifEmpty { listOf(pending) }.map { it.toManualReviewQuickEntry() }
            _state.update { current ->
                current.copy(
                    pendingAiEntries = (current.pendingAiEntries.filterNot { it.id == pending.id } + fallback).sortedWith(AppViewModel.entryComparator),
                    toast = "没有识别出完整账单，请手动确认",
                )
            }
        }
    }.onFailure { throwable ->
        val reason = throwable.message.orEmpty()
        val fallback = localEntries.ifEmpty { listOf(pending) }.map { it.toManualReviewQuickEntry() }
        _state.update { current ->
            current.copy(
                pendingAiEntries = (current.pendingAiEntries.filterNot { it.id == pending.id } + fallback).sortedWith(AppViewModel.entryComparator),
                toast = when {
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
