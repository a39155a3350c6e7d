/*
 * Checks the pure budget, filter and period functions behind the home and stats tabs, with no UI
 * or server. Every case uses the fixed date 2024-03-13 and one small ledger. It holds three March
 * expenses (2000, 18, 30), a 9000 income on March 10 and a 50 expense in February. Each expected
 * number can be traced by hand from these five entries.
 */
package com.raldera.quickaccounting

import androidx.compose.ui.graphics.Color
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.CategoryBudget
import com.raldera.quickaccounting.ui.BudgetAdviceSeverity
import com.raldera.quickaccounting.ui.HomeDateFilter
import com.raldera.quickaccounting.ui.HomeEntryFilter
import com.raldera.quickaccounting.ui.HomeTagFilter
import com.raldera.quickaccounting.ui.HomeTypeFilter
import com.raldera.quickaccounting.ui.StatsMode
import com.raldera.quickaccounting.ui.budgetAdvice
import com.raldera.quickaccounting.ui.budgetOverview
import com.raldera.quickaccounting.ui.categorySpends
import com.raldera.quickaccounting.ui.dailyBudgetPacing
import com.raldera.quickaccounting.ui.filteredBy
import com.raldera.quickaccounting.ui.monthBudget
import com.raldera.quickaccounting.ui.statsMetrics
import com.raldera.quickaccounting.ui.statsPeriodLabel
import com.raldera.quickaccounting.ui.statsRange
import com.raldera.quickaccounting.ui.stepStatsAnchor
import com.raldera.quickaccounting.ui.tagSpends
import com.raldera.quickaccounting.ui.within
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The budget, filter and period rules of the home and stats tabs. */
class HomeAndStatsRulesTest {
    private val today = LocalDate.of(2024, 3, 13) // a Wednesday; March has 31 days

    private fun entry(
        item: String,
        amount: Double,
        date: String,
        type: String = "expense",
        category: String = "餐饮",
        tags: List<String> = emptyList(),
    ) = BookkeepingEntry(
        type = type,
        transactionKind = type,
        amount = amount,
        item = item,
        categoryId = "",
        categoryName = category,
        date = date,
        time = "12:00",
        note = "",
        rawText = item,
        tagNames = tags,
    )

    /**
     * Ledger order is kept by every filter below; results come back in this order, not sorted by
     * date.
     */
    private val ledger = listOf(
        entry("房租", 2000.0, "2024-03-01", category = "房租", tags = listOf("必要")),
        entry("奶茶", 18.0, "2024-03-11", category = "饮品", tags = listOf("非必要")),
        entry("午餐", 30.0, "2024-03-13", tags = listOf("必要")),
        entry("工资", 9000.0, "2024-03-10", type = "income", category = "工资"),
        entry("上月", 50.0, "2024-02-28"),
    )

    private fun items(filter: HomeEntryFilter) = ledger.filteredBy(filter, today).map { it.item }

    @Test
    fun filterByDateTypeTagCategoryAndAmount() {
        // The week runs Monday 11 to Sunday 17, so 奶茶 on the 11th and 午餐 on the 13th are in it.
        assertEquals(listOf("午餐"), items(HomeEntryFilter(dateFilter = HomeDateFilter.Today)))
        assertEquals(listOf("奶茶", "午餐"), items(HomeEntryFilter(dateFilter = HomeDateFilter.ThisWeek)))
        // Both ends are inclusive: 工资 on March 10, the custom end, is kept, as is 上月 on Feb 28.
        assertEquals(
            listOf("房租", "工资", "上月"),
            items(
                HomeEntryFilter(
                    dateFilter = HomeDateFilter.Custom,
                    customStart = LocalDate.of(2024, 2, 1),
                    customEnd = LocalDate.of(2024, 3, 10),
                ),
            ),
        )
        assertEquals(listOf("工资"), items(HomeEntryFilter(typeFilter = HomeTypeFilter.Income)))
        // Essential matches the tag 必要, held by 房租 and 午餐 only.
        assertEquals(listOf("房租", "午餐"), items(HomeEntryFilter(tagFilter = HomeTagFilter.Essential)))
        assertEquals(listOf("午餐", "上月"), items(HomeEntryFilter(categoryName = "餐饮")))
        // Bounds are trimmed and inclusive: 18 and 50 pass, while 2000 and 9000 are above the
        // maximum.
        assertEquals(listOf("奶茶", "午餐", "上月"), items(HomeEntryFilter(minAmountText = "18", maxAmountText = " 50 ")))
        // An amount bound that doesn't parse is ignored, so all five entries pass.
        assertEquals(ledger.size, items(HomeEntryFilter(minAmountText = "abc")).size)
    }

    @Test
    fun overviewRatiosExceededAndAdvice() {
        val overview = budgetOverview(AppSettings(monthlyBudget = 3100.0), ledger, today)
        // March expenses are 2000 + 18 + 30 = 2048; the 9000 income and February's 50 are left
        // out.
        assertEquals(2048.0, overview.month.spent, 0.001)
        assertEquals(2048.0 / 3100.0, overview.month.ratio, 0.001)
        assertFalse(overview.month.exceeded)
        assertEquals(48.0, overview.week.spent, 0.001) // Monday 11th .. Sunday 17th
        // The week budget is the 3100 / 31 = 100 daily share times 7 days.
        assertEquals(700.0, overview.week.budget, 0.001)
        // The 2018 is the March spending before today (2000 + 18). 1082 is spread over the 19 days
        // from the 13th to the 31st, about 56.95 a day.
        assertEquals((3100.0 - 2018.0) / 19, overview.day.budget, 0.001) // carried over across the 19 days left
        assertEquals(listOf(BudgetAdviceSeverity.Normal), budgetAdvice(overview).map { it.severity })

        val over = budgetOverview(AppSettings(monthlyBudget = 2000.0), ledger, today)
        assertTrue(over.month.exceeded)
        // A 2000 budget against 2048 spent leaves -48, and the Danger advice text quotes that
        // overrun.
        assertEquals(-48.0, over.month.remaining, 0.001)
        assertEquals(over.day, over.primary)
        assertTrue(budgetAdvice(over).any { it.severity == BudgetAdviceSeverity.Danger && "本月已超支 ¥48.00" in it.text })
        // With no monthly budget set, the month budget is the sum of the category budgets, 500 +
        // 300 = 800.
        assertEquals(
            800.0,
            monthBudget(
                AppSettings(
                    monthlyBudget = 0.0,
                    categoryBudgets = listOf(CategoryBudget("餐饮", 500.0), CategoryBudget("交通", 300.0)),
                ),
            ),
            0.001,
        )
    }

    @Test
    fun pacingHonoursCarryoverMinAndMax() {
        val spentEarly = listOf(entry("大件", 1580.0, "2024-03-01"), entry("早餐", 10.0, "2024-03-13"))
        val carried = dailyBudgetPacing(AppSettings(monthlyBudget = 3100.0), spentEarly, today)
        // The base is 3100 / 31 = 100. Only the 1580 spent before today lowers the target to 1520
        // / 19 = 80, and carryover is 80 − 100 = -20.
        assertEquals(100.0, carried.baseDailyBudget, 0.001)
        assertEquals(80.0, carried.targetDailyBudget, 0.001) // (3100 - 1580) / 19
        assertEquals(-20.0, carried.carryover, 0.001)
        // Today's 10 is taken from today's 80 target, leaving 70.
        assertEquals(70.0, carried.remainingToday, 0.001)
        val noCarry = dailyBudgetPacing(
            AppSettings(monthlyBudget = 3100.0, dailyBudgetCarryoverEnabled = false),
            spentEarly,
            today,
        )
        // Without carryover the target stays at the 100 base.
        assertEquals(100.0, noCarry.targetDailyBudget, 0.001)
        val min = dailyBudgetPacing(AppSettings(monthlyBudget = 3100.0, dailyBudgetMin = 90.0), spentEarly, today)
        assertTrue(min.minApplied)
        // The 80 target is below the 90 minimum, so it is raised to 90.
        assertEquals(90.0, min.targetDailyBudget, 0.001)
        val max = dailyBudgetPacing(AppSettings(monthlyBudget = 3100.0, dailyBudgetMax = 150.0), emptyList(), today)
        assertTrue(max.maxApplied)
        // With nothing spent the target would be 3100 / 19 ≈ 163.16, so it is capped at 150.
        assertEquals(150.0, max.targetDailyBudget, 0.001)
        val autoMax = dailyBudgetPacing(
            AppSettings(monthlyBudget = 3100.0, autoDailyBudgetMax = true),
            emptyList(),
            LocalDate.of(2024, 3, 31),
        )
        assertTrue(autoMax.maxApplied)
        // On the last day the whole 3100 would fall on one day; the auto cap gives 200, twice the
        // 100 base.
        assertEquals(200.0, autoMax.targetDailyBudget, 0.001)
    }

    @Test
    fun periodsStepAndAggregate() {
        assertEquals(LocalDate.of(2024, 2, 13), stepStatsAnchor(StatsMode.Month, today, -1))
        assertEquals(LocalDate.of(2024, 3, 14), stepStatsAnchor(StatsMode.Daily, today, 1))
        assertEquals(LocalDate.of(2023, 3, 13), stepStatsAnchor(StatsMode.Year, today, -1))
        val february = statsRange(StatsMode.Month, LocalDate.of(2024, 2, 13))
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(LocalDate.of(2024, 2, 29), february.endInclusive)
        assertEquals("2024年2月", statsPeriodLabel(StatsMode.Month, february))
        assertEquals("2024年", statsPeriodLabel(StatsMode.Year, statsRange(StatsMode.Year, today)))
        assertEquals(listOf("上月"), ledger.within(february).map { it.item })
        val custom = statsRange(StatsMode.Custom, today, LocalDate.of(2024, 3, 10), LocalDate.of(2024, 3, 11))
        // The custom range is March 10 to 11 inclusive; results keep ledger order, so 奶茶 comes
        // before 工资.
        assertEquals(listOf("奶茶", "工资"), ledger.within(custom).map { it.item })

        val march = ledger.within(statsRange(StatsMode.Month, today))
        // March has expense 2048, income 9000, balance 9000 − 2048 = 6952 and 4 entries.
        assertEquals(listOf("¥2048.00", "¥9000.00", "¥6952.00", "4"), statsMetrics(march, Color.Red).map { it.value })
        assertEquals(
            listOf("房租" to 2000.0, "餐饮" to 30.0, "饮品" to 18.0),
            categorySpends(march).map { it.name to it.amount },
        )
        // 必要 sums 2000 + 30 = 2030 and 非必要 holds the 18; untagged entries form no row.
        assertEquals(listOf("必要" to 2030.0, "非必要" to 18.0), tagSpends(march).map { it.tagName to it.amount })
    }
}
