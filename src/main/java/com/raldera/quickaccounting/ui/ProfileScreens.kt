package com.raldera.quickaccounting.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ProfileScreen(state: AppUiState, viewModel: AppViewModel, darkTheme: Boolean) {
    PageColumn {
        SectionCard(state.user?.name.orEmpty(), state.user?.email.orEmpty()) {
            Button(onClick = viewModel::logout) { Text("退出登录") }
        }
    }
}
