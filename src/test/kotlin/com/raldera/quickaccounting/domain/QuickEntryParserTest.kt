/*
 * Checks QuickEntryParser.parse on one-line Chinese bookkeeping sentences. The tests cover
 * splitting a sentence into entries, amounts written in digits or Chinese numerals, item and
 * category names, income versus expense, carrying date and time across segments, the failure text
 * for blank input, and the review flag.
 */
package com.raldera.quickaccounting.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class QuickEntryParserTest {
    /**
     * The cast throws ClassCastException on a Failure, so a sentence that does not parse fails the
     * test here.
     */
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

    @Test
    fun dateAndTimeCarryAcrossSegmentsUntilTheSentenceEnds() {
        val yesterday = LocalDate.now().minusDays(1).toString()
        // The full-width semicolon splits this into two segments. The date and time from the first
        // segment also apply to the second.
        val carried = entries("昨天 15:30 咖啡 20；蛋糕 30")
        assertEquals(listOf(yesterday, yesterday), carried.map { it.date })
        assertEquals(listOf("15:30", "15:30"), carried.map { it.time })
        // A new date replaces the carried one, and a new sentence starts without it.
        assertEquals(
            listOf(LocalDate.now().minusDays(2).toString(), LocalDate.now().toString(), LocalDate.now().toString()),
            entries("前天 咖啡 20；今天 蛋糕 30；奶茶 10").map { it.date },
        )
        // Without a date of its own an entry is dated today in the app's zone.
        assertEquals(listOf(yesterday, todayString()), entries("昨天 午饭 30。 早餐 10").map { it.date })
    }

    @Test
    fun chineseNumeralsAreAmountsAndQuantitiesAreNot() {
        // The first case reads a Chinese numeral before 块 as 120. In the third case, 三 before the
        // measure word 杯 is a count, and 六十元 is the amount.
        assertEquals(
            listOf(120.0, 12.0, 60.0),
            listOf("午饭一百二十块", "十二块 早餐", "三杯咖啡 六十元").map { entries(it).single().amount },
        )
        // Counts before 杯 or 个, in digits or as 两, are left out of both the amount and the item.
        // 买了 is also dropped from the item.
        val counted = listOf("买了3杯奶茶 45元", "2个苹果 10元", "两个苹果十块").map { entries(it).single() }
        assertEquals(listOf(45.0, 10.0, 10.0), counted.map { it.amount })
        assertEquals(listOf("奶茶", "苹果", "苹果"), counted.map { it.item })
    }

    @Test
    fun incomeWordsGiveIncomeAndTheRestExpense() {
        // 收入 marks income but does not become the category, and the category comes from 兼职
        // instead.
        val parsed = listOf("工资到账 8000", "收入 500 兼职", "午餐 25").map { entries(it).single() }
        assertEquals(listOf("income", "income", "expense"), parsed.map { it.type })
        assertEquals(listOf("工资", "兼职", "餐饮"), parsed.map { it.categoryName })
    }

    @Test
    fun unknownItemFallsBackToOtherExpenseAndNeedsReview() {
        // An item that maps to no category gets 其他支出 and is flagged for review.
        val entry = entries("买球 30").single()
        assertEquals("其他支出" to true, entry.categoryName to entry.needsReview)
    }
}
