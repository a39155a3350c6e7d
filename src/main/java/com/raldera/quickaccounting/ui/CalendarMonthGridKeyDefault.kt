package com.raldera.quickaccounting.ui

// Default key lambda: null for every day.
private val defaultCalendarMonthGridKey: (CalendarDay) -> Any? = { null }
