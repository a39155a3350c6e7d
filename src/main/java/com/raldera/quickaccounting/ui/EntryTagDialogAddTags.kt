package com.raldera.quickaccounting.ui

import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that runs addInputTags on the tag dialog's input text and selected tag
 * list, states it shares with the dialog.
 */
internal class EntryTagDialogAddTags(
    private val input: MutableState<String>,
    private val selectedTags: MutableState<List<String>>,
) : (() -> Unit) {
    override fun invoke() {
        addInputTags(input, selectedTags)
    }
}
