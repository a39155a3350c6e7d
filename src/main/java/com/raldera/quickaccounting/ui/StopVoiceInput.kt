/*
 * Ends a voice recording and decides its outcome. It resets all voice state first, then either
 * reports a cancel, reports the recording error, or wraps the captured samples and uploads them.
 */
package com.raldera.quickaccounting.ui

import android.content.Context
import android.media.AudioRecord
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.AssistantClientAction
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.AssistantVoiceResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Cancel takes priority over an error, and an error takes priority over uploading. Only the last
 * case passes the long list of callbacks and state on to sendAssistantVoiceBytes.
 */
private fun stopVoiceInput(
    notify: (String) -> Unit,
    recordError: Ref.ObjectRef<Throwable?>,
    pcmBytes: ByteArray?,
    voiceCancelRequestedState: MutableState<Boolean>,
    voiceCancelingState: MutableState<Boolean>,
    voiceRecorderState: MutableState<AudioRecord?>,
    voiceListeningState: MutableState<Boolean>,
    onMessagesChange: (((List<AccountingChatMessage>) -> List<AccountingChatMessage>) -> Unit),
    onSyncAssistantVoice: (String, ByteArray, AssistantClientContext, (AssistantVoiceResult) -> Unit) -> Unit,
    sessionId: String,
    darkTheme: Boolean,
    voiceUploadingState: MutableState<Boolean>,
    onFirstUserMessage: (String) -> Unit,
    onSyncAssistantMessage: (String, String, List<BookkeepingEntry>, AssistantClientContext, (AssistantSendResult) -> Unit) -> Unit,
    onRefreshLedger: () -> Unit,
    entries: List<BookkeepingEntry>,
    settings: AppSettings,
    onSettingsChange: (AppSettings) -> Unit,
    onDarkThemeChange: (Boolean) -> Unit,
    onNavigateAction: (AssistantClientAction) -> Unit,
    coroutineScope: CoroutineScope,
    context: Context,
    listState: LazyListState,
) {
    // The flag is read before the reset below clears both sources. For example, a requested cancel
    // with canceling still false gives true here, and no upload follows.
    val wasCancelled = voiceCancelRequestedState.value || voiceCancelingState.value
    // Reset the voice state before reporting the outcome.
    voiceRecorderState.value = null
    voiceListeningState.value = false
    voiceCancelingState.value = false
    voiceCancelRequestedState.value = false
    if (wasCancelled) {
        // Notifies with a fixed literal message and sends nothing.
        notify("\u5df2\u53d6\u6d88")
    } else if (recordError.element != null) {
        // Uses the error's own message, or a fixed fallback literal when that message is null.
        notify(recordError.element?.message ?: "\u5f55\u97f3\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
    } else {
        // When there was no cancel and no error, pcmBytes must be non-null; otherwise the !!
        // throws NullPointerException.
        val wav = pcmBytes!!.pcm16ToWav()
        // Hands the converted bytes to the shared voice-send path. Uploading state and message
        // updates are handled there, not here.
        sendAssistantVoiceBytes(
            notify,
            onMessagesChange,
            onSyncAssistantVoice,
            sessionId,
            darkTheme,
            voiceUploadingState,
            onFirstUserMessage,
            onSyncAssistantMessage,
            onRefreshLedger,
            entries,
            settings,
            onSettingsChange,
            onDarkThemeChange,
            onNavigateAction,
            coroutineScope,
            context,
            listState,
            wav,
        )
    }
}
