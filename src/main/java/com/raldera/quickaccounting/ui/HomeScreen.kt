/*
 * The home tab: the quick entry and assistant buttons, the budget overview card with its 今日 / 本周 / 本月
 * rows, today's budget and the savings plans as the settings allow (each item opens its HomeDetailPage
 * through openDetailPage / closeDetailPage), and the entry list (pending AI entries first) under the
 * HomeEntryFilter chips and fields in the chosen HomeEntryView. filteredBy holds the filter rule.
 */
package com.raldera.quickaccounting.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.ui.theme.Income
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.roundToLong

/**
 * The entries that pass every criterion of [filter]. This week is Monday..Sunday; a custom range
 * without a bound is open on that side; an amount bound that is not a number is ignored. Entries
 * whose date cannot be read pass only the 全部 date choice.
 */
internal fun List<BookkeepingEntry>.filteredBy(filter: HomeEntryFilter, today: LocalDate): List<BookkeepingEntry> {
    val min = filter.minAmountText.trim().toDoubleOrNull()
    val max = filter.maxAmountText.trim().toDoubleOrNull()
    return filter { entry ->
        val day = entry.localDate()
        val dateOk = when (filter.dateFilter) {
            HomeDateFilter.All -> true
            HomeDateFilter.Today -> day == today
            HomeDateFilter.Yesterday -> day == today.minusDays(1)
            HomeDateFilter.ThisWeek -> day != null && day in weekStart(today)..weekStart(today).plusDays(6)
            HomeDateFilter.ThisMonth -> day != null && YearMonth.from(day) == YearMonth.from(today)
            HomeDateFilter.Custom -> day != null &&
                (filter.customStart == null || day >= filter.customStart) &&
                (filter.customEnd == null || day <= filter.customEnd)
        }
        val typeOk = when (filter.typeFilter) {
            HomeTypeFilter.All -> true
            HomeTypeFilter.Expense -> isExpense(entry)
            HomeTypeFilter.Income -> isIncome(entry)
        }
        dateOk && typeOk &&
            (filter.tagFilter.tagName == null || filter.tagFilter.tagName in entry.tagNames) &&
            (filter.categoryName == null || entry.categoryName == filter.categoryName) &&
            (min == null || entry.amount >= min) &&
            (max == null || entry.amount <= max)
    }
}

@Composable
internal fun HomeScreen(
    state: AppUiState,
    viewModel: AppViewModel,
    actions: EntryActions,
    onOpenAssistant: () -> Unit,
) {
    val today = LocalDate.now()
    val scope = rememberCoroutineScope()
    val detailPage = remember { mutableStateOf<HomeDetailPage?>(null) }
    val detailVisible = remember { mutableStateOf(false) }
    val openDetail = HomeScreenOpenDetail(detailPage, detailVisible)
    val closeDetail = HomeScreenCloseDetail(scope, detailVisible, detailPage)
    val overview = budgetOverview(state.settings, state.entries, today)

    val page = detailPage.value
    if (detailVisible.value && page != null) {
        BackHandler(onBack = closeDetail)
        if (page == HomeDetailPage.Budget) BudgetDetailPage(state.settings, state.entries, overview, today, closeDetail)
        else PeriodDetailPage(page, state, viewModel, actions, overview, today, closeDetail)
        return
    }
    PageColumn {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { actions.quickEntryOpen = true }) { Text("记一笔") }
            OutlinedButton(onClick = onOpenAssistant) { Text("记账助手") }
        }
        if (state.settings.homeDashboardVisible) {
            val rows = listOf(
                Triple(state.settings.homeDashboardRow1Visible, overview.day, HomeDetailPage.Today),
                Triple(state.settings.homeDashboardRow2Visible, overview.week, HomeDetailPage.Week),
                Triple(state.settings.homeDashboardRow3Visible, overview.month, HomeDetailPage.Month),
            ).filter { it.first }.map { (_, reminder, target) -> reminder to { openDetail(target) } }
            BudgetOverviewSection(
                onClick = { openDetail(HomeDetailPage.Budget) },
                overview = overview,
                amount = overview.month.remaining.roundToLong(),
                ratio = overview.month.ratio,
                rows = rows,
            )
        }
        if (state.settings.homeDailyBudgetCardVisible) {
            Box(Modifier.clickable { openDetail(HomeDetailPage.TodayBudget) }) {
                DailyBudgetCard(dailyBudgetPacing(state.settings, state.entries, today)) {
                    openDetail(HomeDetailPage.MonthAverage)
                }
            }
        }
        if (state.settings.homeSavingCardVisible && state.settings.savingsPlans.any { it.enabled }) {
            Box(Modifier.clickable { openDetail(HomeDetailPage.Saving) }) { SavingsCard(state.settings) }
        }
        HomeEntries(state, viewModel, actions, today)
    }
}

@Composable
private fun DailyBudgetCard(pacing: DailyBudgetPacing, onAverageClick: () -> Unit) {
    val palette = localAppPalette.current
    SectionCard("今日预算", "今日可用 ¥${money(pacing.targetDailyBudget)}") {
        Text(
            "剩余 ¥${money(pacing.remainingToday)}",
            fontWeight = FontWeight.Bold,
            color = if (pacing.remainingToday < 0) palette.expense else Income,
        )
        Text(
            "日均 ¥${money(pacing.baseDailyBudget)} · 结转 ¥${money(pacing.carryover)}",
            Modifier.clickable(onClick = onAverageClick),
            color = palette.muted,
            fontSize = 12.sp,
        )
        if (pacing.minApplied) Text("已按每日最低预算计", color = palette.muted, fontSize = 12.sp)
        if (pacing.maxApplied) Text("已按每日最高预算计", color = palette.muted, fontSize = 12.sp)
    }
}

@Composable
private fun SavingsCard(settings: AppSettings) {
    val plans = settings.savingsPlans.filter { it.enabled }
    SectionCard(
        "存钱计划",
        "已存 ¥${money(plans.sumOf { it.savedAmount })} / 目标 ¥${money(plans.sumOf { it.targetAmount })}",
    ) {
        plans.forEach { plan ->
            Text(
                "${plan.name}  ¥${money(plan.savedAmount)} / ¥${money(plan.targetAmount)}" +
                    " · 下次存 ¥${money(nextSavingsAmount(plan))}",
                fontSize = 13.sp,
            )
        }
    }
}

/** The budget page: the day / week / month reminders, the daily figures, category budgets and advice. */
@Composable
private fun BudgetDetailPage(
    settings: AppSettings,
    entries: List<BookkeepingEntry>,
    overview: BudgetOverview,
    today: LocalDate,
    onClose: () -> Unit,
) {
    val palette = localAppPalette.current
    val categories = categoryBudgetProgress(settings, entries, today)
    PageColumn {
        DetailHeader("预算详情", onClose)
        listOf(overview.day, overview.week, overview.month).forEach { ReminderCard(it) }
        DailyFiguresCard(overview)
        if (categories.isNotEmpty()) {
            SectionCard("分类预算") {
                categories.forEach {
                    Text(
                        "${it.categoryName}  ¥${money(it.spent)} / ¥${money(it.budget)}",
                        color = if (it.exceeded) palette.expense else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
        SectionCard("预算建议") {
            budgetAdvice(overview, categories).forEach { advice ->
                Text(
                    advice.text,
                    color = when (advice.severity) {
                        BudgetAdviceSeverity.Normal -> Income
                        BudgetAdviceSeverity.Warning -> palette.muted
                        BudgetAdviceSeverity.Danger -> palette.expense
                    },
                )
            }
        }
    }
}

@Composable
private fun DetailHeader(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        TextButton(onClick = onClose, content = ComposableSingletonsStatsScreenKt.lambda_818805093)
    }
}

@Composable
private fun ReminderCard(reminder: BudgetReminder) {
    SectionCard(reminder.period, "${reminder.rangeLabel} · ${reminder.remainingDaysLabel}") {
        Text("已花 ¥${money(reminder.spent)} / 预算 ¥${money(reminder.budget)}")
        Text(
            "剩余 ¥${money(reminder.remaining)} · 已用 ${(reminder.ratio * 100).roundToLong()}%",
            color = if (reminder.exceeded) localAppPalette.current.expense else localAppPalette.current.muted,
        )
    }
}

@Composable
private fun DailyFiguresCard(overview: BudgetOverview) {
    SectionCard("每日预算") {
        Text(
            "日均 ¥${money(overview.dailyBudgetBase)} · 结转 ¥${money(overview.dailyCarryover)} · " +
                "今日 ¥${money(overview.dailyBudgetTarget)}",
        )
    }
}

/**
 * The page of a dashboard item other than the budget card: the item's figures as the dashboard counts
 * them, then its entries with their actions: today's for 今日 and 今日预算, this week's for 本周, this
 * month's for 本月 and 日均, and for 省钱 the entries recorded in 省钱 mode.
 */
@Composable
private fun PeriodDetailPage(
    page: HomeDetailPage,
    state: AppUiState,
    viewModel: AppViewModel,
    actions: EntryActions,
    overview: BudgetOverview,
    today: LocalDate,
    onClose: () -> Unit,
) {
    val (title, dateFilter) = when (page) {
        HomeDetailPage.Today -> "今日" to HomeDateFilter.Today
        HomeDetailPage.TodayBudget -> "今日预算" to HomeDateFilter.Today
        HomeDetailPage.Week -> "本周" to HomeDateFilter.ThisWeek
        HomeDetailPage.MonthAverage -> "日均" to HomeDateFilter.ThisMonth
        HomeDetailPage.Saving -> "省钱" to HomeDateFilter.All
        else -> "本月" to HomeDateFilter.ThisMonth
    }
    val entries = state.entries.filteredBy(HomeEntryFilter(dateFilter = dateFilter), today)
        .filter { page != HomeDetailPage.Saving || it.note == QuickEntryMode.Saving.label }
    PageColumn {
        DetailHeader("${title}详情", onClose)
        when (dateFilter) {
            HomeDateFilter.Today -> ReminderCard(overview.day)
            HomeDateFilter.ThisWeek -> ReminderCard(overview.week)
            HomeDateFilter.ThisMonth -> ReminderCard(overview.month)
            else -> SavingsCard(state.settings)
        }
        if (page == HomeDetailPage.TodayBudget || page == HomeDetailPage.MonthAverage) DailyFiguresCard(overview)
        SectionCard("账单", "${entries.size} 笔") {
            EntryList(entries, "还没有记录", actions, viewModel)
        }
    }
}

@Composable
private fun <T> ChipRow(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = localAppPalette.current.muted, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(label(option)) },
                )
            }
        }
    }
}

/** The filter chips and fields, the view choice and the filtered list, pending AI entries first. */
@Composable
private fun HomeEntries(state: AppUiState, viewModel: AppViewModel, actions: EntryActions, today: LocalDate) {
    var filter by remember { mutableStateOf(HomeEntryFilter()) }
    var view by remember { mutableStateOf(HomeEntryView.Simple) }
    var startText by remember { mutableStateOf("") }
    var endText by remember { mutableStateOf("") }
    val all = state.pendingAiEntries + state.entries
    val shown = all.filteredBy(filter, today)

    SectionCard("账单", "${shown.size} 笔") {
        ChipRow("日期", HomeDateFilter.entries, filter.dateFilter, { it.label }) { filter = filter.copy(dateFilter = it) }
        if (filter.dateFilter == HomeDateFilter.Custom) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(startText, {
                    startText = it
                    filter = filter.copy(customStart = runCatching { LocalDate.parse(it.trim()) }.getOrNull())
                }, Modifier.weight(1f), label = { Text("开始 yyyy-MM-dd") }, singleLine = true)
                OutlinedTextField(endText, {
                    endText = it
                    filter = filter.copy(customEnd = runCatching { LocalDate.parse(it.trim()) }.getOrNull())
                }, Modifier.weight(1f), label = { Text("结束 yyyy-MM-dd") }, singleLine = true)
            }
        }
        ChipRow("类型", HomeTypeFilter.entries, filter.typeFilter, { it.label }) { filter = filter.copy(typeFilter = it) }
        ChipRow("标签", HomeTagFilter.entries, filter.tagFilter, { it.label }) { filter = filter.copy(tagFilter = it) }
        val categories = listOf<String?>(null) + all.map { it.categoryName }.filter { it.isNotBlank() }.distinct()
        ChipRow("分类", categories, filter.categoryName, { it ?: "全部分类" }) { filter = filter.copy(categoryName = it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            OutlinedTextField(filter.minAmountText, { filter = filter.copy(minAmountText = it) }, Modifier.weight(1f),
                label = { Text("最低金额") }, singleLine = true, keyboardOptions = number)
            OutlinedTextField(filter.maxAmountText, { filter = filter.copy(maxAmountText = it) }, Modifier.weight(1f),
                label = { Text("最高金额") }, singleLine = true, keyboardOptions = number)
        }
        if (filter.isActive) {
            TextButton(onClick = {
                filter = HomeEntryFilter()
                startText = ""
                endText = ""
            }) { Text("清除筛选") }
        }
        ChipRow("显示", HomeEntryView.entries, view, { it.label }) { view = it }
        val emptyText = if (filter.isActive) "没有符合筛选的记录" else "还没有记录"
        when (view) {
            HomeEntryView.Minimal -> MinimalEntryList(shown, emptyText) { actions.viewing = it }
            HomeEntryView.Simple -> EntryList(shown, emptyText, actions, viewModel)
            HomeEntryView.Detailed -> {
                if (shown.isEmpty()) Text(emptyText, color = localAppPalette.current.muted, fontSize = 13.sp)
                shown.groupBy { it.date }.forEach { (date, dayEntries) ->
                    val expense = dayEntries.filter { isExpense(it) }.sumOf { it.amount }
                    val income = dayEntries.filter { isIncome(it) }.sumOf { it.amount }
                    Text(
                        "$date  支 ${money(expense)}  收 ${money(income)}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    EntryList(dayEntries, emptyText, actions, viewModel)
                }
            }
        }
    }
}

/** Item and signed amount only; a tap opens the entry. */
@Composable
private fun MinimalEntryList(entries: List<BookkeepingEntry>, emptyText: String, onView: (BookkeepingEntry) -> Unit) {
    val palette = localAppPalette.current
    if (entries.isEmpty()) Text(emptyText, color = palette.muted, fontSize = 13.sp)
    entries.forEach { entry ->
        Row(
            Modifier.fillMaxWidth().clickable { onView(entry) }.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(entry.item, maxLines = 1)
            Text(
                (if (isIncome(entry)) "+" else "-") + money(entry.amount),
                color = if (isIncome(entry)) Income else palette.expense,
            )
        }
    }
}
