/*
 * Copies the recorder held in a shared reference cell into the Compose state, so other code can
 * read it.
 */
package com.raldera.quickaccounting.ui

import android.media.AudioRecord
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

// Publishes the recorder created for voice input to the Compose state.
internal fun publishVoiceRecorder(
    recorder: Ref.ObjectRef<AudioRecord?>,
    voiceRecorderState: MutableState<AudioRecord?>,
) {
    voiceRecorderState.value = recorder.element
}
