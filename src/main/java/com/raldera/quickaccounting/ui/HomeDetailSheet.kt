/*
 * Names which home detail sheet to show, with optional category and date context.
 */
package com.raldera.quickaccounting.ui

import java.time.LocalDate

internal data class HomeDetailSheet(
    val kind: HomeDetailSheetKind,
    val title: String,
    val categoryName: String? = null,
    val date: LocalDate? = null
)
