/*
 * Copies the recorder that voice input created into the Compose state, so other code can read it.
 */
package com.raldera.quickaccounting.ui

import android.media.AudioRecord
import androidx.compose.runtime.MutableState

// Publishes the recorder created for voice input to the Compose state.
internal fun publishVoiceRecorder(
    recorder: AudioRecord?,
    voiceRecorderState: MutableState<AudioRecord?>,
) {
    voiceRecorderState.value = recorder
}
