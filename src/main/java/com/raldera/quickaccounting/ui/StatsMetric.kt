/*
 * Holds one statistics metric's label, value text, subtitle and color for display.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color

data class StatsMetric(
    val label: String,
    val value: String,
    val subtitle: String,
    val color: Color,
)
