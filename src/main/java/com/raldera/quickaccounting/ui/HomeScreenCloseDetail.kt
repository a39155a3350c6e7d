/*
 * Zero-argument callback that closes the home screen's detail page by handing its coroutine scope,
 * visibility state and page state to closeDetailPage.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HomeScreenCloseDetail(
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
