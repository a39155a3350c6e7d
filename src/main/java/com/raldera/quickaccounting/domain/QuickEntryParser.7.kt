/*
 * Turns free-form Chinese entry text into normalized values: dates as ISO strings, times as HH:mm,
 * loose numbers, and money rounded to cents. Time extraction tries a colon pattern first, then a
 * pattern built on the 点 hour marker, and finally a keyword lookup, returning the first that
 * succeeds. Each match records the matched text and its half-open character range in the input.
 * The helpers keep no shared state, so they can be called in any order.
 */
package com.raldera.quickaccounting.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

object QuickEntryParser {

    private fun dateMatchFromParts(match: MatchResult, year: Int, month: Int, day: Int): DateMatch? {
        // Invalid day/month combinations yield no match instead of an exception.
        val date = runCatching { LocalDate.of(year, month, day) }.getOrNull() ?: return null
        // The end offset is exclusive: a match covering indices 3 to 12 stores 3 and 13.
        return DateMatch(date.toString(), match.range.first, match.range.last + 1, match.value)
    }

    private fun extractTime(value: String): TimeMatch? {
        val colonMatch = Regex(
            "(凌晨|早上|上午|中午|下午|晚上|夜里|傍晚)?\\s*(\\d{1,2}|[零一二两三四五六七八九十]{1,3})\\s*[:：]\\s*(\\d{1,2})"
        ).find(value)
        if (colonMatch != null) {
            // If the hour text cannot be parsed, the code falls through to the 点 pattern instead
            // of failing.
            val hour = parseHour(colonMatch.groupValues[2])
            if (hour != null) {
                val minute = colonMatch.groupValues[3].toIntOrNull()
                if (minute != null) {
                    return timeMatch(colonMatch, normalizeHour(hour, colonMatch.groupValues[1]), minute)
                }
            }
        }

        val pointMatch = Regex(
            "(凌晨|早上|上午|中午|下午|晚上|夜里|傍晚)?\\s*(\\d{1,2}|[零一二两三四五六七八九十]{1,3})\\s*点\\s*(半|一刻|三刻|(?:\\d{1,2}|[零一二两三四五六七八九十]{1,3})\\s*分?)?"
        ).find(value)
        if (pointMatch != null) {
            val hour = parseHour(pointMatch.groupValues[2])
            if (hour != null) {
                // When there is no minute suffix, the group holds an empty string, so the minute
                // defaults to 0.
                val minuteText = pointMatch.groupValues.getOrNull(3) ?: ""
                val minute = when {
                    minuteText.contains("半") -> 30
                    minuteText.contains("一刻") -> 15
                    minuteText.contains("三刻") -> 45
                    // Numeric minutes reuse the hour parser after 分 is stripped, so "3点20分" gives
                    // minute 20 and "3点二十" gives minute 20 as well.
                    minuteText.isNotBlank() -> parseHour(minuteText.replace("分", "").trim()) ?: 0
                    else -> 0
                }
                return timeMatch(pointMatch, normalizeHour(hour, pointMatch.groupValues[1]), minute)
            }
        }

        return extractApproximateTime(value)
    }

    private fun extractApproximateTime(value: String): TimeMatch? {
        // The earliest keyword in the text wins; on equal positions the longer keyword is preferred.
        val (keyword, index) = approximateTimeKeywords
            .mapNotNull { keyword ->
                val index = value.indexOf(keyword.text)
                if (index >= 0) keyword to index else null
            }
            .minWithOrNull(
                compareBy<Pair<ApproximateTimeKeyword, Int>> { it.second }
                    .thenByDescending { it.first.text.length }
            )
            ?: return null
        // Keyword matches carry a fixed time and report their own position, with the same
        // exclusive end as the regex matches.
        return TimeMatch(keyword.time, index, index + keyword.text.length, keyword.text)
    }

    private fun timeMatch(match: MatchResult, hour: Int, minute: Int): TimeMatch {
        // The regex allows hours and minutes up to 99, so values are clamped: "25:70" becomes
        // 23:59. With seconds at zero, LocalTime's string starts with HH:mm, and substring keeps
        // only those five characters.
        val time = LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59)).toString().substring(0, 5)
        return TimeMatch(time, match.range.first, match.range.last + 1, match.value)
    }

    private fun normalizeHour(hour: Int, period: String): Int = when {
        // An afternoon or evening period shifts hours below 12, so 下午3点 becomes 15, while 下午15点
        // stays 15.
        period in listOf("下午", "晚上", "夜里", "傍晚") && hour < 12 -> hour + 12
        // Under 中午, 1 becomes 13, but 11 and 12 are kept as they are.
        period == "中午" && hour < 11 -> hour + 12
        // Under 凌晨, 12 means midnight, so it maps to 0.
        period == "凌晨" && hour == 12 -> 0
        else -> hour
    }

    private fun parseHour(value: String): Int? =
        value.toIntOrNull() ?: parseChineseInteger(
            value,
            mapOf(
                '零' to 0,
                '一' to 1,
                '二' to 2,
                '两' to 2,
                '三' to 3,
                '四' to 4,
                '五' to 5,
                '六' to 6,
                '七' to 7,
                '八' to 8,
                '九' to 9
            )
        ).toInt()

    /**
     * The positivity check applies only to the numeral fallback: "0" as digits returns 0.0, but a
     * numeral result of zero returns null.
     */
    private fun parseLooseNumber(value: String): Double? =
        value.toDoubleOrNull() ?: parseChineseInteger(
            value,
            mapOf(
                '一' to 1,
                '二' to 2,
                '两' to 2,
                '三' to 3,
                '四' to 4,
                '五' to 5,
                '六' to 6,
                '七' to 7,
                '八' to 8,
                '九' to 9
            )
        ).takeIf { it > 0.0 }

    private fun removeStructuredFieldsPattern(): Regex {
        val fields = structuredFieldNames.fieldPattern()
        // Each match starts at the beginning of the input or after whitespace and lazily takes the
        // value up to the next known field name with its separator, or to the end of the input, so
        // consecutive fields are matched one at a time.
        return Regex("(?:^|\\s)(?:$fields)\\s*[:：=]\\s*.*?(?=\\s*(?:$fields)\\s*[:：=]|\$)")
    }

    // Longer names come first so the alternation prefers the most specific field name.
    private fun List<String>.fieldPattern(): String =
        distinct()
            .sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }

    private fun String.cleanupStructuredText(): String {
        // Leading colons, equals signs and spaces left over after removal are dropped, then runs
        // of whitespace collapse to a single space.
        val withoutLeadingSeparators = Regex("^[:：=\\s]+").replace(this, "")
        return Regex("\\s+").replace(withoutLeadingSeparators, " ").trim()
    }

    private fun hasAny(value: String, keywords: List<String>): Boolean {
        // Both sides are lowercased with Locale.ROOT, so the match ignores case and does not
        // depend on the device locale.
        val normalized = value.lowercase(Locale.ROOT)
        return keywords.any { normalized.contains(it.lowercase(Locale.ROOT)) }
    }

    private fun Double.roundMoney(): Double =
        BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP).toDouble()

    private data class AliasGroup(val names: List<String>, val keywords: List<String>)

    internal data class AmountAnalysis(
        val candidates: List<AmountCandidate>,
        val ignoredNumbers: List<IgnoredNumber>,
        val selected: AmountMatch?,
        val warnings: List<String>
    )
}
