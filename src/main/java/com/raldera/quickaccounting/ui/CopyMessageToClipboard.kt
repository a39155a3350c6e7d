/*
 * Copies a chat message's text to the system clipboard as a plain-text clip labeled "message",
 * through Compose's Clipboard.
 */
package com.raldera.quickaccounting.ui

import android.content.ClipData
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry

internal suspend fun copyMessageToClipboard(
    clipboard: Clipboard,
    message: AccountingChatMessage,
) {
    clipboard.setClipEntry(ClipData.newPlainText("message", message.text).toClipEntry())
}
