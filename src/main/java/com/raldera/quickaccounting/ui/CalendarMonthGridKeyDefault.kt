package com.raldera.quickaccounting.ui

// Lambda por defecto: devuelve null para cualquier día.
private val defaultCalendarMonthGridKey: (CalendarDay) -> Any? = { null }
