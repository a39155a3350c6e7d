/*
 * Groups every color one UI theme needs, from backgrounds and rows to expense text, calendar
 * cells, chart track and a gradient for authentication screens.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color

data class AppPalette(
    val background: Color,
    val surface: Color,
    val row: Color,
    val chip: Color,
    val expense: Color,
    val muted: Color,
    val divider: Color,
    val bottomBar: Color,
    val calendarCell: Color,
    val calendarCellMuted: Color,
    val chartTrack: Color,
    val authGradient: List<Color>,
)
