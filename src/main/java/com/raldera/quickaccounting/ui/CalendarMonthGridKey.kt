/*
 * Turns a per-day key lambda into an index-based one by reading items[index] and passing that day
 * on.
 */
package com.raldera.quickaccounting.ui

// Delegamos al key lambda del llamador sobre el celdaDía en el índice dado.
private class CalendarMonthGridKey(
	private val key: (CalendarDay) -> Any?,
	private val items: List<CalendarDay>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
