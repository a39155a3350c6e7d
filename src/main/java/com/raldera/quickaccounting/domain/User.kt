/*
 * Every field has a default, so User() builds an empty user with avatar text "?".
 */
package com.raldera.quickaccounting.domain

data class User(
    val id: String = "",
    val email: String = "",
    val name: String = "",
    val avatarText: String = "?",
    val avatarUrl: String = "",
)
