/*
 * Hides the software keyboard on any press in the watched area while the input is focused or the
 * keyboard is open.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun AwaitPointerEventScope.hideKeyboardOnTap(
    imeBottomPx: Int,
    inputFocused: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    while (true) {
        // The Initial pass sees the press before children do, and nothing is consumed, so children
        // still receive the tap.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (!inputFocused.value && imeBottomPx <= 0) continue

        if (event.changes.any { it.pressed }) {
            hideAssistantKeyboard(focusManager, keyboardController)
        }
    }
}
