/*
 * Immutable description of one dashboard metric card: its three texts, an icon, four colors, a
 * ratio, and the callback to invoke on click.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class HomeDashboardMetricSpec(
    val title: String,
    val value: String,
    val subtitle: String,
    val icon: ImageVector,
    val color: Color,
    val background: Color,
    val borderColor: Color,
    val trackColor: Color,
    val ratio: Double,
    val onClick: () -> Unit
)
