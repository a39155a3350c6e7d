/*
 * Holds a list of category names together with a list of keywords.
 */
package com.raldera.quickaccounting.domain

data class CategoryKeywordGroup(val names: List<String>, val keywords: List<String>)
