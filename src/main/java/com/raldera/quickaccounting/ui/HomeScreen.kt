package com.raldera.quickaccounting.ui

import androidx.compose.runtime.Composable

@Composable
internal fun HomeScreen(state: AppUiState, viewModel: AppViewModel, actions: EntryActions, onOpenAssistant: () -> Unit) {
    PageColumn {
        EntryList(state.entries, "还没有记录", { actions.viewing = it }, { actions.editing = it }, { actions.tagging = it }, viewModel::deleteEntry)
    }
}
