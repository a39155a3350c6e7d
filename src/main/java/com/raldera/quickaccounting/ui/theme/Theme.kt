/*
 * Defines the app's fixed palette and builds light and dark Material 3 color schemes from it;
 * QuickAccountingTheme picks one scheme by a flag and wraps the given content in MaterialTheme.
 */
package com.raldera.quickaccounting.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes use this as primary, so the accent color stays the same in light and dark.
 */
val Primary = Color(0xFF0F766E)

val PrimarySoft = Color(0xFFDFF7F3)

/**
 * The expense and income colors fill no scheme role, so code reads them directly.
 */
val Expense = Color(0xFFE8645E)

val ExpenseSoft = Color(0xFFFEE2E2)

val Income = Color(0xFF16A34A)

val IncomeSoft = Color(0xFFDCFCE7)

val SurfaceMuted = Color(0xFFF6F8FB)

val TextPrimary = Color(0xFF172033)

val TextMuted = Color(0xFF7A8699)

val DarkBackground = Color(0xFF0B0F14)

val DarkSurface = Color(0xFF151A21)

val DarkSurfaceVariant = Color(0xFF222A35)

/**
 * Any color role not set here keeps the lightColorScheme default.
 */
private val LightScheme: ColorScheme =
    lightColorScheme(
        primary = Primary,
        onPrimary = Color.White,
        secondary = Color(0xFF2563EB),
        background = SurfaceMuted,
        onBackground = TextPrimary,
        surface = Color.White,
        onSurface = TextPrimary,
        surfaceVariant = Color(0xFFF1F5F9),
    )

private val DarkScheme: ColorScheme =
    darkColorScheme(
        primary = Primary,
        onPrimary = Color.White,
        secondary = Color(0xFF60A5FA),
        background = DarkBackground,
        onBackground = Color(0xFFE9EEF6),
        surface = DarkSurface,
        onSurface = Color(0xFFE9EEF6),
        surfaceVariant = DarkSurfaceVariant,
    )

/**
 * darkTheme defaults to false, so callers get the light scheme unless they pass true.
 */
@Composable
fun QuickAccountingTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        content = content,
    )
}
