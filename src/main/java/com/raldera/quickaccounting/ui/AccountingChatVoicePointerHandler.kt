/*
 * Wires the chat's voice-input gesture into Compose pointer input. Each time the pointer-input
 * coroutine starts, it builds one AccountingChatVoiceGestureHandler from every value it was given
 * and passes it to awaitEachGesture. It keeps no state of its own. The MutableState fields are
 * shared by reference with the composable that owns them and with the gesture handler. Permission,
 * listening, uploading, cancel, recorder and job values written on one side are therefore seen on
 * the other.
 */
package com.raldera.quickaccounting.ui

import android.content.Context
import android.media.AudioRecord
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.AssistantClientAction
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.AssistantVoiceResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Plain values such as entries, settings, darkTheme and sessionId are fixed when the handler is
 * built. A running handler keeps those values, and only the MutableState fields reflect later
 * changes.
 */
internal class AccountingChatVoicePointerHandler(
    private val voiceCancelDistancePx: Float,
    private val audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val hasAudioPermissionState: MutableState<Boolean>,
    private val startVoiceAfterPermissionState: MutableState<Boolean>,
    private val voiceListeningState: MutableState<Boolean>,
    private val voiceUploadingState: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val voiceCancelRequestedState: MutableState<Boolean>,
    private val voiceCancelingState: MutableState<Boolean>,
    private val voiceRecordJobState: MutableState<Job?>,
    private val voiceRecorderState: MutableState<AudioRecord?>,
    private val notify: (String) -> Unit,
    private val onMessagesChange: (((List<AccountingChatMessage>) -> List<AccountingChatMessage>) -> Unit),
    private val onSyncAssistantVoice: (String, ByteArray, AssistantClientContext, (AssistantVoiceResult) -> Unit) -> Unit,
    private val sessionId: String,
    private val darkTheme: Boolean,
    private val onFirstUserMessage: ((String) -> Unit),
    private val onSyncAssistantMessage: (String, String, List<BookkeepingEntry>, AssistantClientContext, (AssistantSendResult) -> Unit) -> Unit,
    private val onRefreshLedger: () -> Unit,
    private val entries: List<BookkeepingEntry>,
    private val settings: AppSettings,
    private val onSettingsChange: ((AppSettings) -> Unit),
    private val onDarkThemeChange: ((Boolean) -> Unit),
    private val onNavigateAction: ((AssistantClientAction) -> Unit),
    private val context: Context,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    // Runs as the receiver-scoped body of the pointer-input coroutine. It suspends for as long as
    // that coroutine lives, because awaitEachGesture keeps looping until the scope is no longer
    // active.
    override suspend fun PointerInputScope.invoke() {
        // The gesture handler is built once per invoke and reused for every gesture. After a
        // gesture is cancelled, awaitEachGesture waits until all pointers are up before calling it
        // again.
        awaitEachGesture(
            AccountingChatVoiceGestureHandler(
                voiceCancelDistancePx = voiceCancelDistancePx,
                audioPermissionLauncher = audioPermissionLauncher,
                coroutineScope = coroutineScope,
                hasAudioPermissionState = hasAudioPermissionState,
                startVoiceAfterPermissionState = startVoiceAfterPermissionState,
                voiceListeningState = voiceListeningState,
                voiceUploadingState = voiceUploadingState,
                focusManager = focusManager,
                keyboardController = keyboardController,
                voiceCancelRequestedState = voiceCancelRequestedState,
                voiceCancelingState = voiceCancelingState,
                voiceRecordJobState = voiceRecordJobState,
                voiceRecorderState = voiceRecorderState,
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
        )
    }
}
