/*
 * Keeps the previous order of amount candidates and breaks its ties by putting longer text first,
 * because b's length is compared before a's.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class AnalyzeAmountsThenByTextLengthDescending(private val previous: Comparator<AmountCandidate>) : Comparator<AmountCandidate> {
    override fun compare(a: AmountCandidate, b: AmountCandidate): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(b.text.length, a.text.length)
    }
}
