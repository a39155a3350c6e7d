/*
 * Values the API client hands back besides the domain types: a signed-in session, the user's
 * ledger (entries and settings), one page of a list, and the error a failed request throws.
 */
package com.raldera.quickaccounting.data

import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.User

data class AuthSession(val token: String, val user: User)

data class LedgerData(val entries: List<BookkeepingEntry>, val settings: AppSettings)

data class PagedData<T>(
    val data: List<T>,
    val total: Int,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean,
)

/**
 * allowFallback tells request that another base URL may still answer this path.
 */
class ApiException(
    message: String,
    val statusCode: Int,
    val allowFallback: Boolean,
) : Exception(message)
