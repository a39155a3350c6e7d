/*
 * Callback that takes a HomeDetailPage and opens it through openDetailPage with the shared page and
 * visibility states.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.runtime.MutableState

internal class HomeScreenOpenDetail(
    private val detailPage: MutableState<HomeDetailPage?>,
    private val detailVisible: MutableState<Boolean>,
) : ((HomeDetailPage) -> Unit) {
    override fun invoke(page: HomeDetailPage) {
        openDetailPage(
            detailPage,
            detailVisible,
            page
        )
    }
}
