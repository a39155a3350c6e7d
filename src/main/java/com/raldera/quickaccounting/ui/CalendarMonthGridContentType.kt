/*
 * Turns a per-day content-type lambda into an index-based one, so grid cells are typed by their
 * CalendarDay.
 */
package com.raldera.quickaccounting.ui

// Delegates to the caller's content-type lambda for the day cell at the given index.
private class CalendarMonthGridContentType(
	private val contentType: (CalendarDay) -> Any?,
	private val items: List<CalendarDay>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
