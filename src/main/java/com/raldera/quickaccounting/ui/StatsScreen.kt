package com.raldera.quickaccounting.ui

import androidx.compose.runtime.Composable
import com.raldera.quickaccounting.domain.BookkeepingEntry

@Composable
fun StatsScreen(entries: List<BookkeepingEntry>) {
    PageColumn { SectionCard("统计", "${entries.size} 笔") {} }
}
