/*
 * The chat's voice input: starts recording PCM (asking for the microphone first), ends a
 * recording and decides its outcome (it resets all voice state first, then either reports a
 * cancel, reports the recording error, or wraps the captured samples as WAV and uploads them),
 * and applies what the assistant answers to a sent message or recording.
 */
package com.raldera.quickaccounting.ui

import android.Manifest
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.raldera.quickaccounting.BuildConfig
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.AssistantClientAction
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.AssistantVoiceResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cancel takes priority over an error, and an error takes priority over uploading. Only the last
 * case passes the long list of callbacks and state on to sendAssistantVoiceBytes.
 */
private fun finishVoiceInput(
    notify: (String) -> Unit,
    recordError: Throwable?,
    pcmBytes: ByteArray,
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
    } else if (recordError != null) {
        // Uses the error's own message, or a fixed fallback literal when that message is null.
        notify(recordError.message ?: "\u5f55\u97f3\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
    } else {
        val wav = pcmBytes.pcm16ToWav()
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

private const val VOICE_SAMPLE_RATE = 16_000

/**
 * Starts recording 16 kHz mono PCM in voiceRecordJob, first asking for the microphone through the
 * launcher when it is not granted yet. The job records while voiceListening holds, then ends the
 * input through finishVoiceInput with what it captured.
 */
internal fun startVoiceInput(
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
    if (voiceUploading.value || voiceListening.value) return
    hideAssistantKeyboard(focusManager, keyboardController)
    if (!hasAudioPermission.value) {
        startVoiceAfterPermission.value = true
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    voiceCancelRequested.value = false
    voiceCanceling.value = false
    voiceListening.value = true
    var recorder: AudioRecord? = null
    var recordError: Throwable? = null
    val pcm = ByteArrayOutputStream()
    voiceRecordJob.value = scope.launch {
        withContext(Dispatchers.IO) {
            runCatching {
                val bufferSize = AudioRecord
                    .getMinBufferSize(VOICE_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    .coerceAtLeast(3200)
                recorder = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    VOICE_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                )
                withContext(Dispatchers.Main) { publishVoiceRecorder(recorder, voiceRecorder) }
                val record = recorder!!
                check(record.state == AudioRecord.STATE_INITIALIZED) { "麦克风不可用" }
                record.startRecording()
                val buffer = ByteArray(bufferSize)
                while (voiceListening.value && isActive) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read > 0) pcm.write(buffer, 0, read) else delay(10)
                }
            }.onFailure { recordError = it }
            recorder?.let { record ->
                runCatching { record.stop() }
                record.release()
            }
        }
        finishVoiceInput(
            notify, recordError, pcm.toByteArray(), voiceCancelRequested, voiceCanceling, voiceRecorder, voiceListening,
            onMessagesChange, onSyncAssistantVoice, sessionId, darkTheme, voiceUploading, onFirstUserMessage,
            onSyncAssistantMessage, onRefreshLedger, entries, settings, onSettingsChange, onDarkThemeChange,
            onNavigateAction, scope, context, listState,
        )
    }
}

/** Releasing the button: the recording loop ends and the record job sends what it has. */
internal fun stopVoiceInput(voiceListening: MutableState<Boolean>, voiceRecorder: MutableState<AudioRecord?>) {
    voiceListening.value = false
    runCatching { voiceRecorder.value?.stop() }
}

/** Sliding up: the recording ends as on release, but the record job then drops it. */
internal fun cancelVoiceInput(
    voiceCancelRequested: MutableState<Boolean>,
    voiceListening: MutableState<Boolean>,
    voiceCanceling: MutableState<Boolean>,
    voiceRecorder: MutableState<AudioRecord?>,
) {
    voiceCancelRequested.value = true
    voiceCanceling.value = true
    stopVoiceInput(voiceListening, voiceRecorder)
}

/**
 * Uploads one recording; the reply's transcript and answer join the chat like a typed message.
 */
internal fun sendAssistantVoiceBytes(
    notify: (String) -> Unit,
    onMessagesChange: ((List<AccountingChatMessage>) -> List<AccountingChatMessage>) -> Unit,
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
    wav: ByteArray,
) {
    voiceUploadingState.value = true
    notify("语音识别中")
    val clientContext = AssistantClientContext(darkTheme = darkTheme, versionCode = BuildConfig.VERSION_CODE, versionName = BuildConfig.VERSION_NAME)
    onSyncAssistantVoice(sessionId, wav, clientContext) { voice ->
        voiceUploadingState.value = false
        onFirstUserMessage(voice.transcript)
        applyAssistantSendResult(
            voice.result,
            onMessagesChange,
            onRefreshLedger,
            settings,
            onSettingsChange,
            onDarkThemeChange,
            onNavigateAction,
        )
        coroutineScope.launch {
            runCatching { listState.animateScrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1) }
        }
    }
}

/**
 * Adds the sent message and the reply (with its draft entries and server action results) to the
 * chat, and carries out the reply's client actions.
 */
internal fun applyAssistantSendResult(
    result: AssistantSendResult,
    onMessagesChange: ((List<AccountingChatMessage>) -> List<AccountingChatMessage>) -> Unit,
    onRefreshLedger: () -> Unit,
    settings: AppSettings,
    onSettingsChange: (AppSettings) -> Unit,
    onDarkThemeChange: (Boolean) -> Unit,
    onNavigateAction: (AssistantClientAction) -> Unit,
) {
    val draft = result.draft?.takeIf { it.draft.isNotEmpty() }
    val pending = draft?.status == "pending"
    val reply = AccountingChatMessage(
        id = result.assistantMessage.id.ifBlank { "chat-${System.nanoTime()}" },
        role = AccountingChatRole.Bot,
        text = result.assistantMessage.content,
        entries = draft?.draft.orEmpty(),
        pendingConfirmation = pending,
        draftStatus = draft?.let { if (pending) AccountingDraftStatus.Pending else AccountingDraftStatus.Saved },
        serverDraftId = draft?.id.orEmpty(),
        serverSynced = true,
        serverActionResults = result.serverActionResults,
    )
    val sent = AccountingChatMessage(
        id = result.userMessage.id.ifBlank { "chat-${System.nanoTime()}" },
        role = AccountingChatRole.User,
        text = result.userMessage.content,
        serverSynced = true,
    )
    onMessagesChange { messages -> messages.filterNot { it.id == sent.id || it.id == reply.id } + sent + reply }
    result.clientActions.forEach { action ->
        val arguments = runCatching { JSONObject(action.argumentsJson) }.getOrElse { JSONObject() }
        when (action.type) {
            "set_dark_theme" -> onDarkThemeChange(arguments.optBoolean("enabled", true))
            "update_settings" -> onSettingsChange(
                settings.copy(
                    quickSaveNeedsReview = arguments.optBoolean("quickSaveNeedsReview", settings.quickSaveNeedsReview),
                    quickEntryAlwaysUseAi = arguments.optBoolean(
                        "quickEntryAlwaysUseAi",
                        settings.quickEntryAlwaysUseAi,
                    ),
                    monthlyBudget = arguments.optDouble("monthlyBudget", settings.monthlyBudget),
                ),
            )
            "refresh_ledger" -> onRefreshLedger()
            else -> onNavigateAction(action)
        }
    }
    if (result.serverActionResults.any { it.ok && it.reportCard == null }) onRefreshLedger()
}

/** Wraps 16-bit little-endian mono PCM at 16 kHz in a 44-byte RIFF/WAVE header. */
internal fun ByteArray.pcm16ToWav(): ByteArray {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(VOICE_SAMPLE_RATE).putInt(VOICE_SAMPLE_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(size)
    return header.array() + this
}
