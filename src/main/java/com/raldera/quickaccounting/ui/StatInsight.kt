/*
 * Carries one statistic's label, display value, subtitle and color as ready-to-show strings.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color

data class StatInsight(
    val label: String,
    val value: String,
    val subtitle: String,
    val color: Color,
)
