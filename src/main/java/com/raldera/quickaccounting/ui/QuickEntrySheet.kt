/*
 * The quick entry dialog: one sentence goes through QuickEntryParser in 记账 or 省钱 mode; its
 * entries are saved at once or listed for review as AppSettings says, and low-confidence sentences
 * take the view model's AI paths. The quick templates record one entry per tap, and the pending AI
 * entries can be taken into the review list or dropped.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.ParseResult
import com.raldera.quickaccounting.domain.QuickAccountingContext
import com.raldera.quickaccounting.domain.QuickEntryParser
import com.raldera.quickaccounting.domain.QuickTemplateItem
import com.raldera.quickaccounting.domain.currentTimeString
import com.raldera.quickaccounting.domain.todayString

/** A template's entry: an expense of today at the current time, in the category of that name. */
private fun QuickTemplateItem.toEntry(): BookkeepingEntry = BookkeepingEntry(
    type = "expense",
    transactionKind = "expense",
    amount = amount,
    item = label,
    categoryId = QuickAccountingContext.categories.firstOrNull { it.name == category }?.id.orEmpty(),
    categoryName = category,
    date = todayString(),
    time = currentTimeString(),
    note = "",
    rawText = label,
)

/**
 * Holds the sentence, the mode, an error message, an AI-busy flag and the review list. submit
 * sends a parse to a direct save, to review or to the AI, and save closes the dialog only after
 * the view model reports success. Text and mode use rememberSaveable; message, aiParsing and
 * review use plain remember, so they are lost on rotation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuickEntrySheet(state: AppUiState, viewModel: AppViewModel, onClose: () -> Unit) {
    val palette = localAppPalette.current
    val settings = state.settings
    var text by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf(QuickEntryMode.Expense) }
    var message by remember { mutableStateOf<String?>(null) }
    var aiParsing by remember { mutableStateOf(false) }
    // A snapshot state list, so adding or removing drafts recomposes the 确认账单 section. Each
    // EntryFields in it is edited in place by ReviewDraftFields.
    val review = remember { mutableStateListOf<EntryFields>() }

    // 省钱 mode records the same entries, marked with the note 省钱.
    fun inMode(entries: List<BookkeepingEntry>) =
        if (mode == QuickEntryMode.Saving) entries.map { it.copy(note = QuickEntryMode.Saving.label) } else entries

    // Hands the raw sentence to the view model, with 省钱 as the note in saving mode and an empty
    // note otherwise. It clears the field but keeps the dialog open, so the pending placeholder
    // from the view model shows here.
    fun saveWithAi() {
        viewModel.saveQuickEntryWithAi(text, if (mode == QuickEntryMode.Saving) QuickEntryMode.Saving.label else "")
        text = ""
    }

    // On success the review list and the text are cleared and the dialog closes. On failure
    // result.message stays on screen and the drafts are kept for another try.
    fun save(entries: List<BookkeepingEntry>) {
        viewModel.saveEntries(entries) { result ->
            message = result.message
            if (result.success) {
                review.clear()
                text = ""
                onClose()
            }
        }
    }

    // The old message is cleared first, so a stale error never sits beside a new outcome. Example
    // with both settings off: a sentence that parses into two entries, neither needing review,
    // reaches the else branch, and both are saved at once.
    fun submit() {
        message = null
        val parsed = when (val result = QuickEntryParser.parse(text)) {
            is ParseResult.Failure -> {
                // With 总是使用 AI on, a sentence the parser can't read goes to the AI's quick draft.
                if (settings.quickEntryAlwaysUseAi && text.isNotBlank()) saveWithAi() else message = result.message
                return
            }
            is ParseResult.Success -> inMode(result.entries.map { it.entry })
        }
        // A single entry that needs review is enough to treat the whole sentence as low
        // confidence.
        val lowConfidence = parsed.any { it.needsReview }
        when {
            // Saves high-confidence entries at once, else the AI's, with a pending placeholder.
            settings.quickEntryAlwaysUseAi || (lowConfidence && !settings.quickSaveNeedsReview) -> saveWithAi()
            // Reached only when review is on. The AI gets the text, the parsed entries, the first
            // entry's category and every parser warning. parsed.first() cannot fail here, because
            // lowConfidence needs at least one entry.
            lowConfidence -> {
                aiParsing = true
                viewModel.parseQuickEntryWithAi(
                    text,
                    parsed,
                    parsed.first().categoryName,
                    parsed.flatMap { it.warnings },
                ) { draft ->
                    aiParsing = false
                    // A null draft falls back to the parser's entries. inMode is applied again so
                    // AI entries also get the 省钱 note; on parsed entries it only sets the same
                    // note a second time.
                    review.addAll(inMode(draft ?: parsed).map(::EntryFields))
                }
            }
            // Even confident entries go to review first when quickSaveNeedsReview is on.
            settings.quickSaveNeedsReview -> review.addAll(parsed.map(::EntryFields))
            else -> save(parsed)
        }
    }

    // Dismissing the dialog calls onClose directly. Any AI work already handed to the view model
    // goes on, and its pending entries show again when the sheet is reopened.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), color = palette.surface) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("快速记账", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                // Pending AI entries come from the view model's state. They show here while the AI
                // works and stay until they are taken or deleted.
                state.pendingAiEntries.forEach { entry ->
                    PendingAiEntryRow(entry, viewModel, onTake = { review.add(EntryFields(it)) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QuickEntryMode.entries.forEach { option ->
                        FilterChip(
                            selected = mode == option,
                            onClick = { mode = option },
                            label = { Text(option.label) },
                        )
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("一句话记账") },
                    placeholder = { Text("例如：午餐 25，打车 18") },
                )
                message?.let { Text(it, color = palette.expense, fontSize = 13.sp) }
                if (aiParsing) Text("AI 解析中…", color = palette.muted, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while an AI parse or any view model load is running, so a second
                    // tap cannot add a duplicate set of drafts.
                    Button(onClick = ::submit, enabled = !aiParsing && !state.isLoading) { Text("记一笔") }
                    TextButton(onClick = onClose) { Text("关闭") }
                }
                if (review.isNotEmpty()) {
                    HorizontalDivider()
                    Text("确认账单", fontWeight = FontWeight.Bold)
                    review.forEach { draft -> ReviewDraftFields(draft, onRemove = { review.remove(draft) }) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // If any draft reports an error, the first error is shown and nothing is
                        // saved. Otherwise drafts whose toEntry gives null are left out, and the
                        // rest are saved with needsReview cleared.
                        Button(onClick = {
                            message = review.firstNotNullOfOrNull { it.error() }
                            if (message == null) save(review.mapNotNull { it.toEntry()?.copy(needsReview = false) })
                        }, enabled = !state.isLoading) { Text("确认保存") }
                        // 放弃 drops only the drafts; the typed text and the mode stay.
                        TextButton(onClick = { review.clear() }) { Text("放弃") }
                    }
                }
                if (settings.quickTemplates.isNotEmpty()) {
                    HorizontalDivider()
                    Text("快捷模板", fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        settings.quickTemplates.forEach { template ->
                            AssistChip(
                                onClick = { save(inMode(listOf(template.toEntry()))) },
                                label = { Text("${template.label} ${compactAmount(template.amount)}") },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The placeholder while the AI parses, or an entry the AI left for the user to confirm or drop. */
@Composable
private fun PendingAiEntryRow(entry: BookkeepingEntry, viewModel: AppViewModel, onTake: (BookkeepingEntry) -> Unit) {
    val palette = localAppPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "${entry.item} · ${entry.categoryName} · ${money(entry.amount)}",
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
            // The AI's warnings are listed under the summary so the user can judge the entry
            // before confirming it.
            entry.warnings.forEach { Text(it, color = palette.muted, fontSize = 12.sp) }
        }
        // Ids starting with ai-pending- mark the placeholder shown while the AI is still parsing,
        // and it gets no buttons. Any other pending entry can be confirmed into the review list or
        // deleted.
        if (!entry.id.startsWith("ai-pending-")) {
            // The entry is removed from the view model's pending list before it is added to
            // review, so it leaves one list as it joins the other.
            TextButton(onClick = {
                viewModel.removePendingAiEntry(entry.id)
                onTake(entry)
            }) { Text("确认") }
            TextButton(onClick = { viewModel.removePendingAiEntry(entry.id) }) { Text("删除") }
        }
    }
}

/**
 * The fields write straight into the draft's properties, so edits live in the EntryFields held by
 * the sheet's review list. Date and time come from the underlying entry and are shown here but
 * cannot be edited.
 */
@Composable
private fun ReviewDraftFields(draft: EntryFields, onRemove: () -> Unit) {
    val palette = localAppPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            draft.item,
            { draft.item = it },
            Modifier.fillMaxWidth(),
            label = { Text("项目") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                draft.amount,
                { draft.amount = it },
                Modifier.weight(1f),
                label = { Text("金额") },
                singleLine = true,
            )
            OutlinedTextField(
                draft.category,
                { draft.category = it },
                Modifier.weight(1f),
                label = { Text("分类") },
                singleLine = true,
            )
        }
        Text("${draft.entry.date} ${draft.entry.time}", color = palette.muted, fontSize = 12.sp)
        draft.entry.warnings.forEach { Text(it, color = palette.muted, fontSize = 12.sp) }
        // onRemove takes this draft out of the sheet's review list, which removes this block on
        // the next recomposition.
        TextButton(onClick = onRemove) { Text("移除") }
    }
}
