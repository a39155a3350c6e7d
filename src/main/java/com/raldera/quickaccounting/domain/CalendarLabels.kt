/*
 * Picks one short label for a date using the lunar calendar library. It returns a listed festival
 * or solar term when there is one, otherwise the lunar day name, or the month name on a lunar
 * month's first day.
 */
package com.raldera.quickaccounting.domain

import com.nlf.calendar.Solar
import java.time.LocalDate

object CalendarLabels {
    /**
     * Only festival names in this set are shown. Any other name the library reports is skipped.
     */
    private val commonFestivals = setOf(
        "元旦",
        "情人节",
        "妇女节",
        "植树节",
        "愚人节",
        "劳动节",
        "青年节",
        "母亲节",
        "儿童节",
        "父亲节",
        "建党节",
        "建军节",
        "教师节",
        "国庆节",
        "万圣节前夜",
        "感恩节",
        "平安夜",
        "圣诞节",
        "春节",
        "元宵节",
        "龙抬头",
        "端午节",
        "七夕节",
        "中元节",
        "中秋节",
        "重阳节",
        "寒衣节",
        "下元节",
        "腊八节",
        "小年",
        "除夕",
    )

    fun labelFor(date: LocalDate): CalendarLabel {
        val solar = Solar.fromYmd(date.year, date.monthValue, date.dayOfMonth)
        val lunar = solar.lunar

        // The first match wins, in this order: main solar festivals, main lunar festivals, the
        // solar term, then the other solar and lunar lists.
        commonFestival(solar.festivals)?.let { return CalendarLabel(it, true) }
        commonFestival(lunar.festivals)?.let { return CalendarLabel(it, true) }
        lunar.jieQi.takeIf { it.isNotBlank() }?.let { return CalendarLabel(it, true) }
        commonFestival(solar.otherFestivals)?.let { return CalendarLabel(it, true) }
        commonFestival(lunar.otherFestivals)?.let { return CalendarLabel(it, true) }

        return CalendarLabel(
            text = if (lunar.day == 1) lunar.monthInChinese else lunar.dayInChinese,
            isFestival = false,
        )
    }

    /**
     * Returns the first listed name in the library's order, or null when nothing matches or the
     * list is empty.
     */
    private fun commonFestival(values: List<String>): String? {
        return values.firstOrNull { it in commonFestivals }
    }
}
