/*
 * Pairs a text value with a reason string, both kept as given.
 */
package com.raldera.quickaccounting.domain

data class IgnoredNumber(val reason: String, val text: String)
