/*
 * Breaks ties on amount matches by putting longer text first. When earlier keys are equal, "3.50"
 * precedes "3.5" because four characters beat three.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ExtractAmountsThenByTextLengthDescending(private val previous: Comparator<QuickEntryParser.AmountMatch>) : Comparator<QuickEntryParser.AmountMatch> {
    override fun compare(a: QuickEntryParser.AmountMatch, b: QuickEntryParser.AmountMatch): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(b.text.length, a.text.length)
    }
}
