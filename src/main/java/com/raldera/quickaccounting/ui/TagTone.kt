/*
 * Bundles a main color with its softer companion into one tone.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.ui.graphics.Color

data class TagTone(val color: Color, val soft: Color)
