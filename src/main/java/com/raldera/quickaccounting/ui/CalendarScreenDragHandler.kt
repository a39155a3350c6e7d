/*
 * Adds each horizontal drag step into a shared offset and, when the drag ends, may switch month by
 * the offset's sign and size. The offset is reset to zero on end or cancel, so each drag starts
 * from nothing.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate
import java.time.YearMonth

private class CalendarScreenDragHandler(
	private val monthDragOffset: MutableState<Float>,
	private val month: MutableState<YearMonth>,
	private val selectedDate: MutableState<LocalDate>,
) {
	// On release, a horizontal drag of more than 48 switches to the previous or next month.
	suspend operator fun invoke(scope: PointerInputScope) {
		scope.detectHorizontalDragGestures(
			onDragEnd = {
				when {
					// A positive offset, from dragging right, goes to the previous month; an
					// offset of exactly 48 or -48 changes nothing.
					monthDragOffset.value > 48f -> switchMonth(month, selectedDate, -1)
					monthDragOffset.value < -48f -> switchMonth(month, selectedDate, 1)
				}
				monthDragOffset.value = 0f
			},
			onDragCancel = { monthDragOffset.value = 0f },
		) { _, amount ->
			monthDragOffset.value += amount
		}
	}
}
