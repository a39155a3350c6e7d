/*
 * Zero-argument callback, the same as HomeScreenCloseDetail, that closes the home detail page
 * through closeDetailPage with the shared scope, visibility and page state.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class HomeScreenCloseDetailTwo(
    private val scope: CoroutineScope,
    private val detailVisible: MutableState<Boolean>,
    private val detailPage: MutableState<HomeDetailPage?>,
) : (() -> Unit) {
    override fun invoke() {
        closeDetailPage(
            scope,
            detailVisible,
            detailPage
        )
    }
}
