/*
 * Names who wrote a chat message: the Bot or the User.
 */
package com.raldera.quickaccounting.ui

enum class AccountingChatRole { Bot, User }
