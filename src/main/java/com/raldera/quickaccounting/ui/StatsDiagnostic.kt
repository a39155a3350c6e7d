/*
 * Bundles a titled statistics diagnostic with its value text, detail text, icon and color for
 * display.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class StatsDiagnostic(
    val title: String,
    val value: String,
    val detail: String,
    val icon: ImageVector,
    val color: Color,
)
