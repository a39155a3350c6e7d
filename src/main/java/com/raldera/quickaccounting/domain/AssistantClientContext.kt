/*
 * Carries the client theme, app version, a draft-forcing flag and local parse results, each with a
 * default.
 */
package com.raldera.quickaccounting.domain

data class AssistantClientContext(
    val darkTheme: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val forceAiDraft: Boolean = false,
    val localParseCategoryName: String = "",
    val localParseWarnings: List<String> = emptyList()
)
