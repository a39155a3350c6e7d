/*
 * Renders a swipeable month calendar of bookkeeping entries, with monthly totals above the grid
 * and the selected day's entries below it. CalendarScreen owns the visible month and selected date
 * as remembered state, groups entries by their date string once, and passes both down to
 * CalendarHeader and CalendarMonthGrid. Taps, swipes and the header buttons change those two
 * values, and every total is then recomputed from them. Entry dates are matched as ISO text, so a
 * LocalDate or YearMonth is turned into a string before any lookup. The public helpers at the end
 * format dates, weekdays and entry subtitles for other screens.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.CalendarLabels
import com.raldera.quickaccounting.ui.theme.Income as incomeColor
import com.raldera.quickaccounting.ui.theme.Primary as primary
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * Entry actions are not handled here; each one is passed straight through to the entry list for
 * the selected day.
 */
@Composable
fun CalendarScreen(
    entries: List<BookkeepingEntry>,
    onQuickEntry: () -> Unit,
    onViewEntry: (BookkeepingEntry) -> Unit,
    onEditEntry: (BookkeepingEntry) -> Unit,
    onTagEntry: (BookkeepingEntry) -> Unit,
    onDeleteEntry: (String) -> Unit
) {
    // Read on each recomposition and used for the highlight, the Today button and the initial
    // selection.
    val today = LocalDate.now()
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(today) }
    // Keys are the raw date strings, so lookups must use LocalDate.toString() (for example
    // "2024-03-05"). The map is rebuilt only when the entries list changes.
    val entriesByDate = remember(entries) { entries.groupBy { it.date } }
    // The YearMonth string is a prefix of every date in that month, so "2024-03" matches
    // "2024-03-05" but not "2024-04-01".
    val monthEntries = entries.filter { it.date.startsWith(month.toString()) }
    val monthExpense = monthEntries.filter(::isExpense).sumOf { it.amount }
    val monthIncome = monthEntries.filter(::isIncome).sumOf { it.amount }
    // Can be negative when spending exceeds income for the month.
    val monthBalance = monthIncome - monthExpense
    // A day with no entries gives an empty list rather than null, so the totals below come out as
    // zero.
    val selectedEntries =
        entriesByDate[selectedDate.toString()]
            .orEmpty()
            .sortedWith(AppViewModel.entryComparator)
    val selectedExpense = selectedEntries.filter(::isExpense).sumOf { it.amount }
    val selectedIncome = selectedEntries.filter(::isIncome).sumOf { it.amount }
    // Updates month and selected date together, so the selection always stays inside the visible
    // month after a swipe.
    fun switchMonth(delta: Long) {
        val shifted = shiftedCalendarDate(month, selectedDate, delta)
        month = shifted.first
        selectedDate = shifted.second
    }

    // Accumulates the horizontal distance of one drag; every start, end and cancel resets it so
    // drags never add up across gestures.
    var calendarDragX by remember { mutableStateOf(0f) }

    PageColumn(gap = 12.dp) {
        CalendarHeader(
            month = month,
            income = monthIncome,
            expense = monthExpense,
            balance = monthBalance,
            onTodayClick = {
                month = YearMonth.from(today)
                selectedDate = today
            },
            onQuickEntry = onQuickEntry
        )
        // The grid animates on the month value; the gesture detector is keyed on month, so it
        // restarts after every month change.
        AnimatedContent(
            targetState = month,
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(month) {
                    // A horizontal swipe past the threshold moves one month back or forward
                    detectHorizontalDragGestures(
                        onDragStart = { calendarDragX = 0f },
                        onDragEnd = {
                            val threshold = 56.dp.toPx()
                            when {
                                // Dragging right shows the previous month and dragging left the
                                // next. At a density of 2, the threshold is 112 px, so a 150 px
                                // drag to the right calls switchMonth(-1).
                                calendarDragX > threshold -> switchMonth(-1)
                                calendarDragX < -threshold -> switchMonth(1)
                            }
                            calendarDragX = 0f
                        },
                        onDragCancel = { calendarDragX = 0f }
                    ) { change, dragAmount ->
                        change.consume()
                        // Consuming each change stops parent containers from also acting on the
                        // horizontal drag.
                        calendarDragX += dragAmount
                    }
                },
            transitionSpec = {
                val direction = if (targetState.isAfter(initialState)) 1 else -1
                (
                    slideInHorizontally(animationSpec = tween(260)) { fullWidth -> fullWidth * direction } +
                        fadeIn(animationSpec = tween(160))
                    ) togetherWith (
                    slideOutHorizontally(animationSpec = tween(260)) { fullWidth -> -fullWidth * direction } +
                        fadeOut(animationSpec = tween(160))
                    ) using SizeTransform(clip = true)
            },
            label = "CalendarMonthTransition"
        ) { visibleMonth ->
            CalendarMonthGrid(
                month = visibleMonth,
                entriesByDate = entriesByDate,
                selectedDate = selectedDate,
                today = today,
                onSelectDate = { selectedDate = it }
            )
        }
        // The title and the totals follow the selected date, not the visible month.
        SectionCard(
            title = selectedDate.calendarSelectedTitle(),
            subtitle = "收 ${money(selectedIncome)}   支 ${money(selectedExpense)}"
        ) {
            EntryList(
                entries = selectedEntries,
                emptyText = "这一天还没有收支记录",
                onView = onViewEntry,
                onEdit = onEditEntry,
                onTag = onTagEntry,
                onDelete = onDeleteEntry
            )
        }
    }
}

/**
 * Shows the month title and the income, expense and balance for the month, plus buttons for
 * jumping to today and adding an entry.
 */
@Composable
private fun CalendarHeader(
    month: YearMonth,
    income: Double,
    expense: Double,
    balance: Double,
    onTodayClick: () -> Unit,
    onQuickEntry: () -> Unit
) {
    // Expense and muted colours come from the palette in the composition, and the income colour
    // comes from the theme import.
    val palette = localAppPalette.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                "${month.year}年${month.monthValue}月",
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 24.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("收", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(money(income), color = incomeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("支", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(money(expense), color = palette.expense, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("余", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(money(balance), color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text button and the calendar icon further on both call onTodayClick, which sets
            // the month and the selection back to today.
            TextButton(
                onClick = onTodayClick,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text(
                    text = "Today",
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The only control here that leaves the calendar; it calls onQuickEntry with no date.
            IconButton(
                onClick = onQuickEntry,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = "新增",
                    modifier = Modifier.size(18.dp)
                )
            }
            IconButton(
                onClick = onTodayClick,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Outlined.CalendarMonth,
                    contentDescription = "今天",
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Draws one grid cell: the day number, an optional special-date label, and that day's expense and
 * income sums.
 */
@Composable
internal fun CalendarDayCell(
    day: CalendarDay,
    dayEntries: List<BookkeepingEntry>,
    selected: Boolean,
    today: Boolean,
    onClick: () -> Unit
) {
    val expense = dayEntries.filter(::isExpense).sumOf { it.amount }
    val income = dayEntries.filter(::isIncome).sumOf { it.amount }
    // Days from neighbouring months never get a special label, even when CalendarLabels has one
    // for the date.
    val specialDateLabel = if (day.inMonth) CalendarLabels.labelFor(day.date) else null
    // The sums come only from entries that isExpense or isIncome accept, so a day whose entries
    // match neither counts as having no amount.
    val hasAmount = expense > 0 || income > 0
    val isWeekend = day.date.dayOfWeek == DayOfWeek.SATURDAY || day.date.dayOfWeek == DayOfWeek.SUNDAY
    val palette = localAppPalette.current
    Surface(
        modifier = Modifier
            .height(58.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(5.dp),
        color = if (selected) primary else Color.Transparent
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(
                2.dp,
                Alignment.CenterVertically
            )
        ) {
            // Today shows the character 今 in place of its number.
            val dayLabel = if (today) "今" else day.date.dayOfMonth.toString()
            // The order sets precedence: a selected cell is always white, even on a weekend or
            // outside the month, and out-of-month days are muted before the weekend colour is
            // checked.
            val dayLabelColor = when {
                selected -> Color.White
                !day.inMonth -> palette.muted
                isWeekend -> primary
                else -> MaterialTheme.colorScheme.onSurface
            }
            Text(
                text = dayLabel,
                color = dayLabelColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Festivals are always shown; other labels only on days without amounts
            if (specialDateLabel != null && (!hasAmount || specialDateLabel.isFestival)) {
                // Labels are clipped to one line at 7 sp so the 58 dp cell height holds.
                Text(
                    text = specialDateLabel.text,
                    color = if (selected) Color.White.copy(alpha = 0.74f) else if (specialDateLabel.isFestival) primary else palette.muted,
                    fontSize = 7.sp,
                    lineHeight = 8.sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
            // The line appears only when the expense sum is positive, so a zero sum adds no text.
            if (expense > 0) {
                Text(
                    "-${compactAmount(expense)}",
                    color = if (selected) Color.White.copy(alpha = 0.8f) else palette.expense,
                    fontSize = 8.sp,
                    lineHeight = 9.sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
            // Same rule as the expense line, shown in the income colour with a plus sign.
            if (income > 0) {
                Text(
                    "+${compactAmount(income)}",
                    color = if (selected) Color.White.copy(alpha = 0.8f) else incomeColor,
                    fontSize = 8.sp,
                    lineHeight = 9.sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Lays out the weekday header and a fixed 6-by-7 grid of day cells for one month, reporting taps
 * through onSelectDate.
 */
@Composable
private fun CalendarMonthGrid(
    month: YearMonth,
    entriesByDate: Map<String, List<BookkeepingEntry>>,
    selectedDate: LocalDate,
    today: LocalDate,
    onSelectDate: (LocalDate) -> Unit
) {
    // The 42 days are recomputed only when the month changes, not when the selection moves.
    val calendarDays = remember(month) {
        buildCalendarDays(month)
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Index 0 is Sunday and 6 is Saturday, which matches buildCalendarDays starting each
            // week on Sunday.
            listOf("日", "一", "二", "三", "四", "五", "六").forEachIndexed { index, label ->
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = if (index == 0 || index == 6) {
                        primary
                    } else {
                        localAppPalette.current.muted
                    },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Remembering the lambda keeps the grid content the same instance until one of its inputs
        // changes.
        val gridContent: LazyGridScope.() -> Unit = remember(calendarDays, entriesByDate, selectedDate, today, onSelectDate) {
            {
                items(calendarDays) { day ->
                    CalendarDayCell(
                        day = day,
                        dayEntries = entriesByDate[day.date.toString()].orEmpty(),
                        selected = day.date == selectedDate,
                        today = day.date == today,
                        onClick = { onSelectDate(day.date) }
                    )
                }
            }
        }
        // 368 dp fits exactly six rows: 6 × 58 dp cells plus 5 × 4 dp gaps. Scrolling is turned
        // off so swipes reach the month gesture.
        LazyVerticalGrid(
            columns = GridCells.Fixed(7),
            modifier = Modifier
                .height(368.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            userScrollEnabled = false,
            content = gridContent
        )
    }
}

/**
 * Negative delta moves back in time. For example, 31 January with delta 1 gives February and 29
 * February in a leap year.
 */
internal fun shiftedCalendarDate(month: YearMonth, selectedDate: LocalDate, delta: Long): Pair<YearMonth, LocalDate> {
    val targetMonth = month.plusMonths(delta)
    // Keep the day of month, clamped to the length of the target month
    return targetMonth to targetMonth.atDay(selectedDate.dayOfMonth.coerceAtMost(targetMonth.lengthOfMonth()))
}

/**
 * Gives relative wording for yesterday, today and tomorrow, and "M月D日" for other dates, followed
 * by the weekday, such as "今天 周三".
 */
private fun LocalDate.calendarSelectedTitle(): String {
    val today = LocalDate.now()
    val relativeDate = when (this) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        today.plusDays(1) -> "明天"
        else -> "${monthValue}月${dayOfMonth}日"
    }
    return "$relativeDate ${weekdayTitle(this)}"
}

/**
 * A null date gives a fixed placeholder. Unlike the selected-day title, only today and yesterday
 * get relative wording here, and no weekday is added.
 */
fun dateTitle(date: LocalDate?): String {
    if (date == null) {
        return "未标日期"
    }
    val today = LocalDate.now()
    return when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> "${date.monthValue}月${date.dayOfMonth}日"
    }
}

/**
 * Null gives an empty string, so callers can join the result without checking for null.
 */
fun weekdayTitle(date: LocalDate?): String {
    if (date == null) {
        return ""
    }
    return when (date.dayOfWeek) {
        DayOfWeek.MONDAY -> "周一"
        DayOfWeek.TUESDAY -> "周二"
        DayOfWeek.WEDNESDAY -> "周三"
        DayOfWeek.THURSDAY -> "周四"
        DayOfWeek.FRIDAY -> "周五"
        DayOfWeek.SATURDAY -> "周六"
        DayOfWeek.SUNDAY -> "周日"
    }
}

/**
 * Falls back to the entry's time when category, note and tags are all blank.
 */
fun groupedEntrySubtitle(entry: BookkeepingEntry): String {
    return groupedEntryDetails(entry).ifBlank {
        entry.time
    }
}

/**
 * Each tag gets a "#" prefix and tags are separated by spaces. The parts are trimmed, blank ones
 * are dropped, and the rest are joined with " · ", so category "Food", a blank note and tags [a,
 * b] give "Food · #a #b".
 */
fun groupedEntryDetails(entry: BookkeepingEntry): String {
    val tagText = entry.tagNames.joinToString(separator = " ") { "#$it" }
    return listOf(entry.categoryName, entry.note, tagText)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}

// Six full weeks, starting on the Sunday on or before the first of the month
private fun buildCalendarDays(month: YearMonth): List<CalendarDay> {
    // Six full weeks are always produced, because a month of 31 days that starts on a Saturday
    // needs six rows.
    val first = month.atDay(1)
    // dayOfWeek.value runs from Monday = 1 to Sunday = 7, and modulo 7 makes Sunday 0. A month
    // starting on Wednesday steps back 3 days, and one starting on Sunday does not move.
    val start = first.minusDays((first.dayOfWeek.value % 7).toLong())
    return List(42) { index ->
        val date = start.plusDays(index.toLong())
        // inMonth compares only the Month, which is enough because 42 days cannot reach the same
        // month in another year. It marks the leading and trailing days that the cell shows muted.
        CalendarDay(date = date, inMonth = date.month == month.month)
    }
}
