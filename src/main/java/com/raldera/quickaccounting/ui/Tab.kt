/*
 * Enumerates the app's top-level tabs, pairing each with a display label and a rounded Material
 * icon; declaration order fixes each constant's ordinal and its place in entries.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Rounded.Home),
    Calendar("日历", Icons.Rounded.CalendarMonth),
    Stats("统计", Icons.Rounded.BarChart),
    Profile("我的", Icons.Rounded.Person),
}
