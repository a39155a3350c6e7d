/*
 * Describes one savings-plan template: its display strings, color, icon and default numbers.
 * createPlan turns the template into a fresh SavingsPlanItem. logicText explains a plan's next
 * deposit in Chinese, choosing the wording by this template's type rather than by anything stored
 * on the plan.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Wallet
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.raldera.quickaccounting.domain.SavingsPlanItem
import java.time.LocalDate

data class SavingsPlanTypeSpec(
    val type: String,
    val title: String,
    val subtitle: String,
    val defaultName: String,
    val targetAmount: Double,
    val periodAmount: Double,
    val totalPeriods: Int,
    val color: Color,
    val icon: ImageVector,
) {
    /**
     * Copies the template's name, type and amounts into a plan with nothing saved and no periods
     * completed, stamped with today's ISO date string such as 2024-03-15.
     */
    fun createPlan(): SavingsPlanItem {
        return SavingsPlanItem(
            name = defaultName,
            type = type,
            targetAmount = targetAmount,
            savedAmount = 0.0,
            periodAmount = periodAmount,
            totalPeriods = totalPeriods,
            completedPeriods = 0,
            startDate = LocalDate.now().toString(),
        )
    }
    fun logicText(plan: SavingsPlanItem): String {
        val next = nextSavingsAmount(plan)
        // The next period is one past the completed count, capped at the total: with 52 of 52
        // weeks done it still shows week 52.
        val period = (plan.completedPeriods + 1).coerceAtMost(plan.totalPeriods)
        // Unrecognised types fall to the fixed-per-period wording; the shown increment is at least
        // 1, so a periodAmount of 0.5 displays as 1.
        return when (type) {
            "weeks52" -> "第 $period 周存入 ¥${next.money()}，每周递增 ¥${plan.periodAmount.coerceAtLeast(1.0).money()}。"
            "days365" -> "第 $period 天存入 ¥${next.money()}，每天比前一天多存 ¥${plan.periodAmount.coerceAtLeast(1.0).money()}。"
            "flexible" -> "灵活存钱法不固定每次金额。你可以按当前收入情况手动补存，直到达到目标金额。"
            "weeks52_reverse" -> "第 $period 周存入 ¥${next.money()}，金额从高到低递减，前期压力更大，后期更轻松。"
            else -> "每期固定存入 ¥${plan.periodAmount.money()}，共 ${plan.totalPeriods} 期，已完成 ${plan.completedPeriods} 期。"
        }
    }
}

/** The plan types offered on the savings-plan page, in the order shown. */
val savingsPlanTypeSpecs = listOf(
    SavingsPlanTypeSpec(
        "weeks52", "52周存钱法", "每周比上周多存一点", "52周存钱",
        13780.0, 10.0, 52, Color(0xFF0EA5A4), Icons.Rounded.CalendarMonth,
    ),
    SavingsPlanTypeSpec(
        "days365", "365天存钱法", "每天比前一天多存 1 元", "365天存钱",
        66795.0, 1.0, 365, Color(0xFF6366F1), Icons.Rounded.Event,
    ),
    SavingsPlanTypeSpec(
        "flexible", "灵活存钱法", "金额不固定，存满目标为止", "灵活存钱",
        5000.0, 0.0, 1, Color(0xFF22C55E), Icons.Rounded.Wallet,
    ),
    SavingsPlanTypeSpec(
        "weeks52_reverse", "52周倒序存钱法", "先多后少，每周递减", "52周倒序存钱",
        13780.0, 10.0, 52, Color(0xFFF59E0B), Icons.Rounded.Schedule,
    ),
    SavingsPlanTypeSpec(
        "fixed", "定额存钱法", "每期存入固定金额", "每月定存",
        12000.0, 1000.0, 12, Color(0xFFEF4444), Icons.Rounded.Savings,
    ),
)
