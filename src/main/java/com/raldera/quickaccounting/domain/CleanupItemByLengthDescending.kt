/*
 * Orders strings longest first. Strings of equal length compare as zero, so a stable sort keeps
 * their input order.
 */
package com.raldera.quickaccounting.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class CleanupItemByLengthDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
