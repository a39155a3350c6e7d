/*
 * The stats tab: StatsMode chips (日常 / 月统计 / 年统计 / 自定义 with start and end dates), the
 * previous / next period arrows, the totals as StatsMetric cards, spending by category (a tap lists
 * the category's entries) and by tag. The period and the sums are the plain functions on top.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.ui.theme.Income
import com.raldera.quickaccounting.ui.theme.Primary
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.roundToInt

/** The days a mode covers around [anchor]; a custom range runs from its start to its end date. */
internal fun statsRange(
    mode: StatsMode,
    anchor: LocalDate,
    customStart: LocalDate? = null,
    customEnd: LocalDate? = null,
): ClosedRange<LocalDate> =
    when (mode) {
        // Daily covers the anchor day alone; for example, 2024-03-05 gives 2024-03-05..2024-03-05.
        StatsMode.Daily -> anchor..anchor
        // Month: an anchor of 2024-02-15 gives 2024-02-01..2024-02-29, because atEndOfMonth
        // accounts for leap years.
        StatsMode.Month -> YearMonth.from(anchor).let { it.atDay(1)..it.atEndOfMonth() }
        // Year: lengthOfYear is 365 or 366, so the range always ends on 31 December of the
        // anchor's year.
        StatsMode.Year -> anchor.withDayOfYear(1)..anchor.withDayOfYear(anchor.lengthOfYear())
        // A missing or unparsed bound falls back to the anchor. A start after the end gives an
        // empty range, and within then keeps no entries.
        StatsMode.Custom -> (customStart ?: anchor)..(customEnd ?: anchor)
    }

/** The anchor one period earlier (delta -1) or later (+1): a day, a month or a year. */
internal fun stepStatsAnchor(mode: StatsMode, anchor: LocalDate, delta: Long): LocalDate = when (mode) {
    StatsMode.Daily -> anchor.plusDays(delta)
    // plusMonths clamps the day, so 2024-01-31 plus one month is 2024-02-29. The month range
    // ignores the day, but a later switch to Daily starts from the clamped day.
    StatsMode.Month -> anchor.plusMonths(delta)
    StatsMode.Year -> anchor.plusYears(delta)
    // Custom has no period to step through. The screen hides the arrows in that mode, and this
    // returns the anchor unchanged.
    StatsMode.Custom -> anchor
}

/**
 * Every label is built from range.start. Daily 2024-03-05 gives 2024年3月5日, while Custom shows both
 * ISO dates, as in 2024-03-01 至 2024-03-31.
 */
internal fun statsPeriodLabel(mode: StatsMode, range: ClosedRange<LocalDate>): String = when (mode) {
    StatsMode.Daily -> "${range.start.year}年${range.start.monthValue}月${range.start.dayOfMonth}日"
    StatsMode.Month -> "${range.start.year}年${range.start.monthValue}月"
    StatsMode.Year -> "${range.start.year}年"
    StatsMode.Custom -> "${range.start} 至 ${range.endInclusive}"
}

/**
 * Entries whose localDate is null are dropped, because null == true is false. Both ends of the
 * range are inclusive.
 */
internal fun List<BookkeepingEntry>.within(range: ClosedRange<LocalDate>): List<BookkeepingEntry> =
    filter { entry -> entry.localDate()?.let { it in range } == true }

/** 支出, 收入, 结余 (income minus expense) and 笔数 of the period's entries. */
internal fun statsMetrics(entries: List<BookkeepingEntry>, expenseColor: Color): List<StatsMetric> {
    val expenses = entries.filter { isExpense(it) }
    val incomes = entries.filter { isIncome(it) }
    val balance = incomes.sumOf { it.amount } - expenses.sumOf { it.amount }
    return listOf(
        StatsMetric("支出", "¥${money(expenses.sumOf { it.amount })}", "${expenses.size} 笔支出", expenseColor),
        StatsMetric("收入", "¥${money(incomes.sumOf { it.amount })}", "${incomes.size} 笔收入", Income),
        StatsMetric("结余", "¥${money(balance)}", "收入减支出", if (balance < 0) expenseColor else Primary),
        StatsMetric("笔数", "${entries.size}", "本期全部记录", Primary),
    )
}

/** Expense entries by category, largest amount first. */
internal fun categorySpends(entries: List<BookkeepingEntry>): List<CategorySpend> =
    entries.filter { isExpense(it) }
        .groupBy { it.categoryName.ifBlank { "其他" } }
        .map { (name, list) -> CategorySpend(name, list.sumOf { it.amount }, list.size, list) }
        .sortedByDescending { it.amount }

/** Expense entries by tag (an entry counts under each of its tags), largest amount first. */
internal fun tagSpends(entries: List<BookkeepingEntry>): List<TagSpend> =
    entries.filter { isExpense(it) }
        .flatMap { entry -> entry.tagNames.distinct().map { it to entry } }
        .groupBy({ it.first }, { it.second })
        .map { (tag, list) -> TagSpend(tag, list.sumOf { it.amount }, list.size) }
        .sortedByDescending { it.amount }

/**
 * Mode, anchor, the custom date texts and the open category all use rememberSaveable. Each
 * recomposition rebuilds the range from them and filters the entries once, and every card below
 * uses that periodEntries list. The screen starts in Month mode for today, and the custom fields
 * default to the first of this month through today.
 */
@Composable
fun StatsScreen(entries: List<BookkeepingEntry>) {
    val palette = localAppPalette.current
    var mode by rememberSaveable { mutableStateOf(StatsMode.Month) }
    var anchor by rememberSaveable { mutableStateOf(LocalDate.now()) }
    var startText by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var endText by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var openCategory by rememberSaveable { mutableStateOf<String?>(null) }
    // The custom dates are parsed from the trimmed text on every recomposition. A half-typed date
    // fails to parse, so that bound is the anchor until the text becomes a valid date.
    val range = statsRange(
        mode, anchor,
        runCatching { LocalDate.parse(startText.trim()) }.getOrNull(),
        runCatching { LocalDate.parse(endText.trim()) }.getOrNull(),
    )
    val periodEntries = entries.within(range)

    PageColumn {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StatsMode.entries.forEach { option ->
                FilterChip(selected = option == mode, onClick = { mode = option }, label = { Text(option.label) })
            }
        }
        // The date fields appear only in Custom mode, but their text is kept when switching to
        // another mode and back.
        if (mode == StatsMode.Custom) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    startText,
                    { startText = it },
                    Modifier.weight(1f),
                    label = { Text("开始 yyyy-MM-dd") },
                    singleLine = true,
                )
                OutlinedTextField(
                    endText,
                    { endText = it },
                    Modifier.weight(1f),
                    label = { Text("结束 yyyy-MM-dd") },
                    singleLine = true,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows show only outside Custom mode. Each one moves the anchor one period back
            // or forward through stepStatsAnchor, and the range and label follow on recomposition.
            if (mode != StatsMode.Custom) {
                IconButton(
                    onClick = { anchor = stepStatsAnchor(mode, anchor, -1) },
                    content = ComposableSingletonsStatsScreenKt.lambda_122822702,
                )
            }
            Text(statsPeriodLabel(mode, range), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            if (mode != StatsMode.Custom) {
                IconButton(
                    onClick = { anchor = stepStatsAnchor(mode, anchor, 1) },
                    content = ComposableSingletonsStatsScreenKt.lambda_1672654135,
                )
            }
        }
        // chunked(2) lays the four metrics out as two rows of two equal-width cards.
        statsMetrics(periodEntries, palette.expense).chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pair.forEach { metric ->
                    Card(Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = palette.surface)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(metric.label, color = palette.muted, fontSize = 12.sp)
                            Text(
                                metric.value,
                                color = metric.color,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 18.sp,
                            )
                            Text(metric.subtitle, color = palette.muted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        val spends = categorySpends(periodEntries)
        // total is the sum of every category amount, which is the period's expense total; each
        // row's share is taken from it.
        val total = spends.sumOf { it.amount }
        SectionCard("支出分类", if (spends.isEmpty()) "本期没有支出" else "点分类查看记录") {
            spends.forEach { spend ->
                CategorySpendRow(SpendingCategorySummary(spend.name, spend.amount, spend.count), spend.amount / total) {
                    // Tapping the open category closes it, and tapping another opens that one
                    // instead, so at most one entry list shows. openCategory holds a name, so the
                    // list stays open across periods whenever that category has expenses there.
                    openCategory = if (openCategory == spend.name) null else spend.name
                }
                if (openCategory == spend.name) {
                    spend.entries.forEach { entry ->
                        Row(
                            Modifier.fillMaxWidth().padding(start = 44.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("${entry.date}  ${entry.item}", fontSize = 13.sp)
                            Text("-${money(entry.amount)}", color = palette.expense, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        // An entry tagged with two tags adds its amount to both rows, so tag totals can add up to
        // more than the period's expense. Untagged entries appear in no row.
        val tags = tagSpends(periodEntries)
        // The subtitle is empty once tags exist; it only explains an empty section.
        SectionCard("标签支出", if (tags.isEmpty()) "本期没有带标签的支出" else "") {
            tags.forEach { tag ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("#${tag.tagName}", fontWeight = FontWeight.Bold)
                    Text("¥${money(tag.amount)} · ${tag.count} 笔", color = palette.muted)
                }
            }
        }
    }
}

/**
 * The whole row is clickable. share is a fraction that is multiplied by 100 and rounded, so 0.333
 * shows as 33%.
 */
@Composable
private fun CategorySpendRow(summary: SpendingCategorySummary, share: Double, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EntryCategoryIcon(summary.name)
        Text(summary.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(
            "¥${money(summary.amount)} · ${summary.count} 笔 · ${(share * 100).roundToInt()}%",
            color = localAppPalette.current.muted,
        )
    }
}
