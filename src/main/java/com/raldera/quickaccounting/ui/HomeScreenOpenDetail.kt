/*
 * Callback that takes a HomeDetailPage and opens it through openDetailPage with the budget page
 * callback and the shared page and visibility states.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.runtime.MutableState

internal class HomeScreenOpenDetail(
    private val onBudgetPageOpenChange: (Boolean) -> Unit,
    private val detailPage: MutableState<HomeDetailPage?>,
    private val detailVisible: MutableState<Boolean>,
) : ((HomeDetailPage) -> Unit) {
    override fun invoke(page: HomeDetailPage) {
        openDetailPage(
            onBudgetPageOpenChange,
            detailPage,
            detailVisible,
            page
        )
    }
}
