package com.raldera.quickaccounting.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickEntryParserTest {
    private fun entries(text: String) =
        (QuickEntryParser.parse(text) as ParseResult.Success).entries.map { it.entry }

    @Test
    fun sentenceWithTwoAmountsGivesTwoEntries() {
        val parsed = entries("午餐25 打车18")
        assertEquals(listOf(25.0, 18.0), parsed.map { it.amount })
        assertEquals(listOf("午餐", "打车"), parsed.map { it.item })
        assertEquals(listOf("餐饮", "交通"), parsed.map { it.categoryName })
    }

    @Test
    fun blankTextFails() {
        val result = QuickEntryParser.parse("   ")
        assertTrue(result is ParseResult.Failure)
        assertEquals("请输入一句话账单，例如：一碗羊肉米线22元", (result as ParseResult.Failure).message)
    }
}
