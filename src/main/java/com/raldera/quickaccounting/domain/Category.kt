/*
 * A bill category has an id, a name and a type such as expense; a bill tag has an id and a name.
 */
package com.raldera.quickaccounting.domain

data class Category(val id: String, val name: String, val type: String)

data class BillTag(val id: String, val name: String)
