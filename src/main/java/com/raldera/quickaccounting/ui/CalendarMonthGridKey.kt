/*
 * Turns a per-day key lambda into an index-based one by reading items[index] and passing that day
 * on.
 */
package com.raldera.quickaccounting.ui

// Delegates to the caller's key lambda for the day cell at the given index.
private class CalendarMonthGridKey(
	private val key: (CalendarDay) -> Any?,
	private val items: List<CalendarDay>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
