/*
 * Builds the block that awaitEachGesture runs for one hold-to-talk gesture of the chat's voice
 * button: it hands every value it was built with to handleVoiceGesture. AwaitPointerEventScope
 * restricts suspension, so this is a function returning the block rather than a class.
 */
package com.raldera.quickaccounting.ui

import android.content.Context
import android.media.AudioRecord
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.AssistantClientAction
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.AssistantVoiceResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun AccountingChatVoiceGestureHandler(
    voiceCancelDistancePx: Float,
    audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    coroutineScope: CoroutineScope,
    hasAudioPermissionState: MutableState<Boolean>,
    startVoiceAfterPermissionState: MutableState<Boolean>,
    voiceListeningState: MutableState<Boolean>,
    voiceUploadingState: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    voiceCancelRequestedState: MutableState<Boolean>,
    voiceCancelingState: MutableState<Boolean>,
    voiceRecordJobState: MutableState<Job?>,
    voiceRecorderState: MutableState<AudioRecord?>,
    notify: (String) -> Unit,
    onMessagesChange: ((List<AccountingChatMessage>) -> List<AccountingChatMessage>) -> Unit,
    onSyncAssistantVoice: (String, ByteArray, AssistantClientContext, (AssistantVoiceResult) -> Unit) -> Unit,
    sessionId: String,
    darkTheme: Boolean,
    onFirstUserMessage: (String) -> Unit,
    onSyncAssistantMessage: (String, String, List<BookkeepingEntry>, AssistantClientContext, (AssistantSendResult) -> Unit) -> Unit,
    onRefreshLedger: () -> Unit,
    entries: List<BookkeepingEntry>,
    settings: AppSettings,
    onSettingsChange: (AppSettings) -> Unit,
    onDarkThemeChange: (Boolean) -> Unit,
    onNavigateAction: (AssistantClientAction) -> Unit,
    context: Context,
    listState: LazyListState,
): suspend AwaitPointerEventScope.() -> Unit = {
    handleVoiceGesture(
        voiceCancelDistancePx, audioPermissionLauncher, coroutineScope, hasAudioPermissionState,
        startVoiceAfterPermissionState, voiceListeningState, voiceUploadingState, focusManager, keyboardController,
        voiceCancelRequestedState, voiceCancelingState, voiceRecordJobState, voiceRecorderState, notify,
        onMessagesChange, onSyncAssistantVoice, sessionId, darkTheme, onFirstUserMessage, onSyncAssistantMessage,
        onRefreshLedger, entries, settings, onSettingsChange, onDarkThemeChange, onNavigateAction, context, listState,
    )
}
