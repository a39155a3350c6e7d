/*
 * Orders amount matches by the index where they start in the text, earliest first, as a base key.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ExtractAmountsByStart : Comparator<QuickEntryParser.AmountMatch> {
    override fun compare(a: QuickEntryParser.AmountMatch, b: QuickEntryParser.AmountMatch): Int = compareValues(a.start, b.start)
}
