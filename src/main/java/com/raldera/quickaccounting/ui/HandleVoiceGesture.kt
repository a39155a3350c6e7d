/*
 * Runs one voice gesture: touching down starts voice input, dragging upward past a threshold marks
 * it for cancellation, and lifting every pointer ends it. Recording state lives in the
 * MutableState holders passed in, which startVoiceInput, cancelVoiceInput and stopVoiceInput
 * share. Start always runs first, then exactly one of cancel or stop runs, and voiceCanceling is
 * updated during the drag.
 */
package com.raldera.quickaccounting.ui

import android.content.Context
import android.media.AudioRecord
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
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

internal suspend fun AwaitPointerEventScope.handleVoiceGesture(
    voiceCancelDistancePx: Float,
    audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    hasAudioPermission: MutableState<Boolean>,
    startVoiceAfterPermission: MutableState<Boolean>,
    voiceListening: MutableState<Boolean>,
    voiceUploading: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    voiceCancelRequested: MutableState<Boolean>,
    voiceCanceling: MutableState<Boolean>,
    voiceRecordJob: MutableState<Job?>,
    voiceRecorder: MutableState<AudioRecord?>,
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
) {
    // requireUnconsumed = false accepts the down even if another handler already consumed it; its
    // position and id anchor the drag tracking below.
    val press = awaitFirstDown(requireUnconsumed = false)
    // Voice input starts on touch-down, before any movement is read; the remaining callbacks and
    // values are passed through unchanged.
    startVoiceInput(
        audioPermissionLauncher = audioPermissionLauncher,
        scope = scope,
        hasAudioPermission = hasAudioPermission,
        startVoiceAfterPermission = startVoiceAfterPermission,
        voiceListening = voiceListening,
        voiceUploading = voiceUploading,
        focusManager = focusManager,
        keyboardController = keyboardController,
        voiceCancelRequested = voiceCancelRequested,
        voiceCanceling = voiceCanceling,
        voiceRecordJob = voiceRecordJob,
        voiceRecorder = voiceRecorder,
        notify = notify,
        onMessagesChange = onMessagesChange,
        onSyncAssistantVoice = onSyncAssistantVoice,
        sessionId = sessionId,
        darkTheme = darkTheme,
        onFirstUserMessage = onFirstUserMessage,
        onSyncAssistantMessage = onSyncAssistantMessage,
        onRefreshLedger = onRefreshLedger,
        entries = entries,
        settings = settings,
        onSettingsChange = onSettingsChange,
        onDarkThemeChange = onDarkThemeChange,
        onNavigateAction = onNavigateAction,
        context = context,
        listState = listState,
    )

    // Each usable event overwrites this, so moving back below the threshold clears it and only the
    // position at release counts.
    var cancelled = false
    do {
        val event = awaitPointerEvent()
        // Follows the original pointer by id and falls back to the first change; an event with no
        // changes keeps the previous decision.
        val change = event.changes.firstOrNull { it.id == press.id } ?: event.changes.firstOrNull()
        if (change != null) {
            // Sliding upward past the threshold cancels the recording.
            val shouldCancel = press.position.y - change.position.y > voiceCancelDistancePx
            // Example: press at y = 900, finger now at y = 700, threshold 150 px: 900 − 700 = 200
            // > 150, so cancel; sideways or downward motion never cancels.
            cancelled = shouldCancel
            voiceCanceling.value = shouldCancel
        }
    } while (event.changes.any { it.pressed })

    // The loop's last event, with nothing pressed, was already measured, so the release position
    // picks cancel or stop.
    if (cancelled) {
        cancelVoiceInput(voiceCancelRequested, voiceListening, voiceCanceling, voiceRecorder)
    } else {
        stopVoiceInput(voiceListening, voiceRecorder)
    }
}
