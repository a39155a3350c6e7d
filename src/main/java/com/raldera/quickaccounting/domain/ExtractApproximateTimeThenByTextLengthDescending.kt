/*
 * When the previous pair comparator ties, this prefers the keyword with longer text, so a longer
 * keyword sorts before a shorter one sharing the same second value.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ExtractApproximateTimeThenByTextLengthDescending<T : Comparable<T>>(
    private val previous: Comparator<Pair<QuickEntryParser.ApproximateTimeKeyword, T>>
) : Comparator<Pair<QuickEntryParser.ApproximateTimeKeyword, T>> {
    override fun compare(
        a: Pair<QuickEntryParser.ApproximateTimeKeyword, T>,
        b: Pair<QuickEntryParser.ApproximateTimeKeyword, T>
    ): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Reads the length from first.text, and comparing b before a makes the order descending.
        return compareValues(b.first.text.length, a.first.text.length)
    }
}
