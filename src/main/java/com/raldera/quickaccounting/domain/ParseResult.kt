/*
 * Carries either parsed entries on success or a message on failure.
 */
package com.raldera.quickaccounting.domain

sealed interface ParseResult {
    data class Success(val entries: List<ParsedQuickEntry>) : ParseResult
    data class Failure(val message: String) : ParseResult
}
