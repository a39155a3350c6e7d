/*
 * Display text for one calendar day, flagged true for festivals and solar terms.
 */
package com.raldera.quickaccounting.domain

data class CalendarLabel(
    val text: String,
    val isFestival: Boolean,
)
