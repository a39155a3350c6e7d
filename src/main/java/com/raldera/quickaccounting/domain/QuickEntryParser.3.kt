/*
 * Finds candidate amounts in free text with regexes and turns each into an AmountMatch that
 * carries a value, a half-open span, the matched text, a priority and a reason. The two collect
 * routines append to a list the caller supplies, and never clear it. Semantic matches work a
 * single value out of several amounts in one phrase, using extractNumericAmounts on the matched
 * span. scoreAmountCandidate ranks a lone number by the words around it. isLikelyQuantity and
 * isInsideDateOrTime drop numbers that overlap dates, clock times, ordinals or counts.
 */
package com.raldera.quickaccounting.domain

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

// Routines that find money amounts in a free-text entry, work out what each amount most
// likely means, and rule out amounts that are really dates, times or quantities.
object QuickEntryParser {
    /**
     * Returns true only when every check passes. The text needs a magnitude character or 点. It
     * must not be a bare 半 ending with no money unit. It must not follow a time-of-day word. It
     * must not end in 点. It must end the input or be followed by a separator. For example, 下午三点
     * fails on the time word.
     */
    private fun isLikelyBareChineseAmount(value: String, start: Int, end: Int, amountText: String): Boolean {
        if (!amountText.contains(Regex("[十百千万亿点]"))) {
            return false
        }
        // Text such as 三点半 with no 元/块/角/毛 reads as a clock time.
        if (amountText.contains(Regex("半$")) && !amountText.contains(Regex("[元块角毛]"))) {
            return false
        }

        // Looks back at most four characters, and max keeps the start index from going negative
        // near the beginning.
        val beforeContext = value.substring(max(0, start - 4), start)
        if (beforeContext.contains(Regex("(?:凌晨|早上|上午|中午|下午|晚上|夜里|傍晚)\\s*$"))) {
            return false
        }
        if (amountText.endsWith("点")) {
            return false
        }

        // Whitespace-only trailing text passes. Otherwise the separator must be the very next
        // character, because the check runs on the remainder before it is trimmed.
        if (end != value.length && value.substring(end).trim().isNotEmpty()) {
            if (!value.substring(end).contains(Regex("^[，。；;、,|/]"))) {
                return false
            }
        }

        return true
    }

    /**
     * Multiplies a quantity by a per-unit price. With 斤 among measureWords, 3斤苹果5元/斤 gives 15.0 at
     * priority 80. Up to 12 characters may lie between the two numbers.
     */
    private fun collectUnitPriceMatches(value: String, output: MutableList<AmountMatch>) {
        // Entries are placed into the pattern unescaped, so any regex metacharacter in them
        // changes the pattern.
        val units = measureWords.joinToString("|")
        val regex = Regex(
            "((?:\\d+(?:\\.\\d{1,2})?|[一二两三四五六七八九十]+))\\s*(?:$units).{0,12}?(\\d+(?:\\.\\d{1,2})?)\\s*(?:元|块钱|块)?\\s*(?:/|每|一)(?:$units)"
        )
        regex.findAll(value).forEach { match ->
            val quantity = parseLooseNumber(match.groupValues[1])
            val unitPrice = match.groupValues[2].toDoubleOrNull()
            // A zero or unparseable quantity or price adds nothing.
            if (quantity != null && unitPrice != null && quantity > 0 && unitPrice > 0) {
                // The end is exclusive, because range.last is the index of the last matched
                // character.
                output.add(
                    AmountMatch(
                        value = quantity * unitPrice,
                        start = match.range.first,
                        end = match.range.last + 1,
                        text = match.value,
                        priority = 80,
                        reason = "数量单价计算"
                    )
                )
            }
        }
    }

    /**
     * Runs four independent passes, so one stretch of text can produce several overlapping entries
     * with different priorities.
     */
    private fun collectSemanticAmountMatches(
        value: String,
        output: MutableList<AmountMatch>,
        numberToken: String,
        currencyPattern: String
    ) {
        val amount = amountPattern(numberToken, currencyPattern)

        // Takes the amount after the payment word. 原价100优惠20实付80 gives 80 at priority 115.
        Regex(
            "(?:原价|标价|应付|订单金额|账单金额|总价|总额|金额|优惠|优惠券|满减|立减|减免|折扣|打折|抵扣|红包|返现|满)\\s*$amount(?:.{0,24}?$amount)?.{0,24}?(?:实付|实付款|实际支付|实际付款|实际花了|实际花费|支付|付款|付了|我付|我出|我掏|本人付|自己付|个人付|自付)\\s*$amount",
            RegexOption.IGNORE_CASE
        ).findAll(value).forEach { match ->
            val finalValue = extractNumericAmounts(match.value, numberToken, currencyPattern).lastOrNull()
            if (finalValue != null) {
                output.add(semanticAmountMatch(match, finalValue, 115, "实付金额"))
            }
        }

        // Skips spans that contain a payment word. The first pass already covers those.
        Regex(
            "(?:原价|标价|应付|订单金额|账单金额|总价|总额|金额)\\s*$amount.{0,24}?(?:优惠|优惠券|满减|立减|减免|折扣|打折|抵扣|红包|返现|券)\\s*$amount",
            RegexOption.IGNORE_CASE
        ).findAll(value).forEach { match ->
            if (!match.value.contains(Regex("(?:实付|实付款|实际支付|实际付款|实际花了|实际花费|支付|付款|付了|我付|我出|我掏|本人付|自己付|个人付|自付)", RegexOption.IGNORE_CASE))) {
                val amounts = extractNumericAmounts(match.value, numberToken, currencyPattern)
                // Any amount between the first and the last is ignored. Only a positive difference
                // is kept, so 原价100优惠20 gives 80 at priority 108.
                val original = amounts.firstOrNull()
                val discount = amounts.lastOrNull()
                if (original != null && discount != null && original - discount > 0) {
                    output.add(semanticAmountMatch(match, original - discount, 108, "原价减优惠"))
                }
            }
        }

        // 一共200我付50 records 50 at priority 112, the share the speaker paid.
        Regex(
            "(?:总共|共计|合计|一共|共|总价|总额)\\s*$amount.{0,24}?(?:实付|实付款|实际支付|实际付款|实际花了|实际花费|支付|付款|付了|我付|我出|我掏|本人付|自己付|个人付|自付)\\s*$amount",
            RegexOption.IGNORE_CASE
        ).findAll(value).forEach { match ->
            val personalAmount = extractNumericAmounts(match.value, numberToken, currencyPattern).lastOrNull()
            if (personalAmount != null) {
                output.add(semanticAmountMatch(match, personalAmount, 112, "本人支付金额"))
            }
        }

        // 30加20 gives 50 at priority 88. A zero amount is filtered out and does not count toward
        // the two needed.
        Regex(
            "$amount(?:\\s*(?:加上|再加|另加|以及|另外|和|加|、)\\s*$amount)+",
            RegexOption.IGNORE_CASE
        ).findAll(value).forEach { match ->
            val amounts = extractNumericAmounts(match.value, numberToken, currencyPattern)
            if (amounts.size >= 2) {
                output.add(semanticAmountMatch(match, amounts.sum(), 88, "多金额合计"))
            }
        }
    }

    /**
     * Has no capture group, so it can appear several times inside one larger pattern.
     */
    private fun amountPattern(numberToken: String, currencyPattern: String): String {
        return "(?:(?:[¥\$]|rmb|cny|usd|hkd|eur|jpy|gbp)\\s*)?$numberToken\\s*(?:$currencyPattern)?"
    }

    /**
     * Same shape as amountPattern, but it captures the number. Commas are stripped before parsing,
     * and values that are not finite or not positive are dropped.
     */
    private fun extractNumericAmounts(value: String, numberToken: String, currencyPattern: String): List<Double> {
        val regex = Regex(
            "(?:(?:[¥\$]|rmb|cny|usd|hkd|eur|jpy|gbp)\\s*)?($numberToken)\\s*(?:$currencyPattern)?",
            RegexOption.IGNORE_CASE
        )
        return regex.findAll(value)
            .mapNotNull { match ->
                match.groupValues[1].replace(",", "").toDoubleOrNull()
            }
            .filter { it.isFinite() && it > 0.0 }
            .toList()
    }

    private fun semanticAmountMatch(
        match: MatchResult,
        value: Double,
        priority: Int,
        reason: String
    ): AmountMatch {
        return AmountMatch(
            value = value,
            start = match.range.first,
            end = match.range.last + 1,
            text = match.value,
            priority = priority,
            reason = reason
        )
    }

    /**
     * Compares the eight characters on each side of the number. The first branch that matches
     * wins. So 原价50元 scores 20, not 80, and 订单金额：99 scores 100 because the field branch comes
     * first.
     */
    private fun scoreAmountCandidate(
        source: String,
        start: Int,
        end: Int,
        unit: String,
        rawText: String
    ): Score {
        val before = source.substring(max(0, start - 8), start)
        val after = source.substring(end, min(source.length, end + 8))
        val unitLower = unit.lowercase(Locale.ROOT)
        return when {
            before.contains(Regex("(金额)\\s*[:：=]\\s*$")) -> Score("字段式金额", 100)
            before.contains(Regex("(实付|实际支付|实际付款|实际花了|我付|我出|我掏|本人付|到账)\\s*$")) -> Score("高优先级金额词附近", 90)
            after.contains(Regex("^\\s*(实付|实际支付|实际付款|实际花了|我付|我出|我掏|本人付|到账)"))-> Score("高优先级金额词附近", 90)
            before.contains(Regex("(人均|每人|均摊|每位|每个)\\s*$")) -> Score("人均金额", 85)
            before.contains(Regex("(原价|标价|应付|订单金额|账单金额|优惠|优惠券|满减|立减|减免|折扣|打折|抵扣|红包|返现|券|满|减)\\s*$")) -> Score("优惠或原价金额", 20)
            unitLower.contains("¥") || unitLower.contains("$") || hasAny(unitLower, amountUnits) || unit.contains(Regex("[毛角]")) -> Score("带货币符号或单位", 80)
            // Any arithmetic operator or parenthesis in the raw text marks it as a formula.
            rawText.any { it in "+-*/()" } -> Score("纯金额公式", 70)
            rawText.contains(Regex("^[零一二两三四五六七八九十百千万亿几点半]+")) && unit.contains(Regex("(?:元|块|毛|角)")) -> Score("中文金额带单位", 60)
            before.contains(Regex("(支付|付款|付了|花了|消费|买了|买)\\s*$")) -> Score("强支出词附近", 50)
            else -> Score("裸数字金额", 30)
        }
    }

    /**
     * Here unit is the whole lowercased match text. A currency marker in it overrides the
     * measure-word and ordinal checks, but an overlap with a date or time is still checked before
     * it.
     */
    private fun isLikelyQuantity(source: String, match: AmountMatch): Boolean {
        if (isInsideDateOrTime(source, match)) {
            return true
        }
        val unit = match.text.lowercase(Locale.ROOT)
        if (unit.contains("¥") || hasAny(unit, amountUnits) || unit.contains(Regex("[毛角]"))) {
            return false
        }
        val after = source.substring(match.end).trimStart()
        if (after.startsWith("支付")) {
            return false
        }
        if (measureWords.any { after.startsWith(it) }) {
            return true
        }
        val before = source.substring(max(0, match.start - 4), match.start)
        // 第 and 尾号 mark ordinals and trailing card or phone digits, not money.
        return before.contains(Regex("第\\s*$|尾号\\s*$"))
    }

    /**
     * A match counts when its half-open span overlaps the inclusive range of any hit. In 3月5日, the
     * 5 overlaps, and so does 12 in 12:30. The slash pattern's hit also takes in a neighbouring
     * non-digit character.
     */
    private fun isInsideDateOrTime(source: String, match: AmountMatch): Boolean {
        val patterns = listOf(
            Regex("\\d{4}[-年/]\\d{1,2}[-月/]\\d{1,2}(?:日|号)?"),
            Regex("\\d{1,2}\\s*月\\s*\\d{1,2}\\s*(?:日|号)?"),
            Regex("(?:^|\\D)\\d{1,2}/\\d{1,2}(?:\\D|$)"),
            Regex("(?:(?:凌晨|早上|上午|中午|下午|晚上|夜里|傍晚)\\s*)?\\d{1,2}\\s*[:：]\\s*\\d{1,2}(?:\\s*[:：]\\s*\\d{1,2})?")
        )
        return patterns.any { pattern ->
            pattern.findAll(source).any { hit ->
                match.start <= hit.range.last && match.end > hit.range.first
            }
        }
    }

}
