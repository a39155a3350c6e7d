/*
 * Sorts pattern strings longest first, comparing only their length and never their content.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class FieldPatternByLengthDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
