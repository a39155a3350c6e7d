package com.raldera.quickaccounting.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun HomeScreen(state: AppUiState, viewModel: AppViewModel, actions: EntryActions, onOpenAssistant: () -> Unit) {
    PageColumn {
        TextButton(onClick = onOpenAssistant) { Text("记账助手") }
        EntryList(state.entries, "还没有记录", { actions.viewing = it }, { actions.editing = it }, { actions.tagging = it }, viewModel::deleteEntry)
    }
}
