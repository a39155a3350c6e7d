/*
 * Renders one lazy-grid cell for the day at the given index. It hands CalendarDayCell that day's
 * entries and its selected and today flags, and tapping the cell reports the date through
 * onSelectDate.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.raldera.quickaccounting.domain.BookkeepingEntry
import java.time.LocalDate

// A day's cell with its entries; tapping it selects that date.
private class CalendarMonthGridItem(
	private val items: List<CalendarDay>,
	private val entriesByDate: Map<String, List<BookkeepingEntry>>,
	private val selectedDate: LocalDate,
	private val today: LocalDate,
	private val onSelectDate: (LocalDate) -> Unit,
) {
	@Composable
	operator fun invoke(scope: LazyGridItemScope, index: Int) {
		val day = items[index]
		// Entries are looked up by the date's ISO string from LocalDate.toString, and a missing
		// key yields an empty list.
		CalendarDayCell(
			day,
			entriesByDate[day.date.toString()].orEmpty(),
			day.date == selectedDate,
			day.date == today,
			{ onSelectDate(day.date) },
		)
	}
}
