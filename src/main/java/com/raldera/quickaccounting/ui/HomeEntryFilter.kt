/*
 * Holds the home screen's entry filter criteria, keeping the amount bounds as raw unparsed text.
 */
package com.raldera.quickaccounting.ui

import java.time.LocalDate

internal data class HomeEntryFilter(
    val dateFilter: HomeDateFilter = HomeDateFilter.All,
    val customStart: LocalDate? = null,
    val customEnd: LocalDate? = null,
    val typeFilter: HomeTypeFilter = HomeTypeFilter.All,
    val tagFilter: HomeTagFilter = HomeTagFilter.All,
    val categoryName: String? = null,
    val minAmountText: String = "",
    val maxAmountText: String = ""
) {
    /**
     * True when any criterion differs from its default. customStart and customEnd are not checked,
     * so setting them alone never makes the filter active. Whitespace-only amount text counts as
     * empty.
     */
    val isActive: Boolean
        get() =
            dateFilter != HomeDateFilter.All ||
                typeFilter != HomeTypeFilter.All ||
                tagFilter != HomeTagFilter.All ||
                categoryName != null ||
                minAmountText.isNotBlank() ||
                maxAmountText.isNotBlank()
}
