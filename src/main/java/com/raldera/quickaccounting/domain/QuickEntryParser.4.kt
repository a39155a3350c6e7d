/*
 * Turns free-form bookkeeping text into amounts and transaction classifications. One evaluator
 * handles digit arithmetic with two stacks and precedence. parseChineseAmount rewrites Chinese
 * money phrases into a canonical form, then tries fixed shapes: jiao only, yuan-and-half, yuan
 * plus one jiao digit, then a decimal point. If none of these fit, it falls back to
 * parseChineseInteger. inferTransactionKind tests keyword groups in a fixed order, so an earlier
 * category wins when text matches several; only the last branch calls inferType. No state is kept
 * between calls.
 */
package com.raldera.quickaccounting.domain

object QuickEntryParser {
    // Evaluates + - * / expressions with parentheses using an operator stack; NaN when malformed.
    internal fun safeEvaluateAmount(expression: String): Double {
        // Whitespace and thousands commas are stripped first, so "1,200 + 3" becomes "1200+3".
        val normalized = expression.replace(Regex("\\s+"), "").replace(",", "")
        val tokenRegex = Regex("\\d+(?:\\.\\d{1,2})?|[+\\-*/()]")
        val tokens = tokenRegex.findAll(normalized).map { it.value }.toList()
        // Any character outside digits, the dot, operators and parentheses makes the rejoined
        // tokens differ from the input, so the result is NaN; ".5" fails the same way because
        // number tokens must start with a digit.
        if (tokens.joinToString(separator = "") != normalized) return Double.NaN

        val values = mutableListOf<Double>()
        val operators = mutableListOf<String>()
        val precedence = mapOf("+" to 1, "-" to 1, "*" to 2, "/" to 2)

        // Missing operands or operators push NaN instead of throwing. For "+3" at the end, right
        // is 3, left is null, and values ends as [NaN]. Division by zero follows Double rules and
        // gives Infinity, not NaN.
        fun applyTop() {
            val op = operators.removeLastOrNull()
            val right = values.removeLastOrNull()
            val left = values.removeLastOrNull()
            if (op == null || right == null || left == null) {
                values += Double.NaN
                return
            }
            values += when (op) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> left / right
                else -> Double.NaN
            }
        }

        tokens.forEach { token ->
            when {
                token.first().isDigit() -> values += token.toDouble()
                token == "(" -> operators += token
                token == ")" -> {
                    // Reduces back to the matching "(". For "(1+2" the leftover "(" reaches
                    // applyTop at the end with too few operands and yields NaN.
                    while (operators.isNotEmpty() && operators.last() != "(") applyTop()
                    if (operators.removeLastOrNull() != "(") return Double.NaN
                }
                else -> {
                    val currentPrecedence = precedence[token] ?: 0
                    // Using >= applies equal-precedence operators left to right: "8-3-2" reduces
                    // 8-3 when the second "-" arrives, giving 5-2 = 3.
                    while (operators.isNotEmpty() && operators.last() != "(" &&
                        (precedence[operators.last()] ?: 0) >= currentPrecedence
                    ) {
                        applyTop()
                    }
                    operators += token
                }
            }
        }
        while (operators.isNotEmpty()) applyTop()
        // Exactly one value must remain: "2(3)" leaves [2, 3], so the result is NaN.
        return values.singleOrNull() ?: Double.NaN
    }

    internal fun parseChineseAmount(value: String): Double {
        // Currency words collapse to 元 and approximation characters are dropped, so "三百多块" becomes
        // "三百元".
        val normalizedText = value
            .normalizeChineseNumberText()
            .replace("人民币", "元")
            .replace("块钱", "元")
            .replace("块", "元")
            .replace(Regex("[多来左右上下出头]"), "")
            .trim()
        val digits = chineseDigitMap()

        // A bare jiao amount such as "五毛" gives 0.5; 几 counts as 5 through the digit map.
        Regex("^([一二两三四五六七八九几])\\s*(?:毛|角)$").matchEntire(normalizedText)?.let { match ->
            return (digits[match.groupValues[1].first()] ?: 0) / 10.0
        }

        // "十元半" gives 10 + 0.5 = 10.5.
        Regex("^(.+)元半$").matchEntire(normalizedText)?.let { match ->
            return parseChineseInteger(match.groupValues[1], digits) + 0.5
        }

        // "三元五" or "三元五角" gives 3 + 0.5 = 3.5.
        Regex("^(.+)元([一二两三四五六七八九几])(?:毛|角)?$").matchEntire(normalizedText)?.let { match ->
            val integer = parseChineseInteger(match.groupValues[1], digits)
            val decimal = (digits[match.groupValues[2].first()] ?: 0) / 10.0
            return integer + decimal
        }

        // The text splits on 点 only when there is exactly one; fraction digits are read one by
        // one, so "十二点零五" gives "0.05", making 12.05.
        val decimalPart = normalizedText.removeSuffix("元").split("点")
        if (decimalPart.size == 2) {
            val integer = parseChineseInteger(decimalPart[0], digits)
            val fraction = decimalPart[1]
                .takeIf(String::isNotEmpty)
                ?.mapNotNull { digits[it]?.toString() }
                ?.joinToString("")
                ?.let { "0.$it".toDoubleOrNull() }
                ?: 0.0
            return integer + fraction
        }

        // Fallback: unit characters are removed and the rest is read as an integer.
        return parseChineseInteger(normalizedText.replace(Regex("[元毛角]"), ""), digits)
    }

    private fun String.normalizeChineseNumberText(): String = this
        .replace("〇", "零")
        .replace("○", "零")
        .replace("壹", "一")
        .replace("贰", "二")
        .replace("貳", "二")
        .replace("叁", "三")
        .replace("參", "三")
        .replace("肆", "四")
        .replace("伍", "五")
        .replace("陆", "六")
        .replace("陸", "六")
        .replace("柒", "七")
        .replace("捌", "八")
        .replace("玖", "九")
        .replace("幺", "一")
        .replace("拾", "十")
        .replace("佰", "百")
        .replace("仟", "千")
        .replace("萬", "万")
        .replace("億", "亿")
        .replace("點", "点")

    private fun chineseDigitMap(): Map<Char, Int> = mapOf(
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
        '九' to 9,
        '几' to 5,
    )

    /**
     * Reads the text digit by unit. Units below 万 build a section; 万 and 亿 multiply the pending
     * section into total. For "三万两千五百": 万 adds 3×10000, then 两千 and 五百 build section 2500, so the
     * result is 32500.
     */
    private fun parseChineseInteger(value: String, digits: Map<Char, Int>): Double {
        val text = value
            .normalizeChineseNumberText()
            .trim()
            .expandColloquialChineseInteger()
        // Empty input, such as an empty side of 点, counts as 0.
        if (text.isEmpty()) return 0.0
        val units = mapOf('十' to 10, '百' to 100, '千' to 1000, '万' to 10_000, '亿' to 100_000_000)
        var total = 0
        var section = 0
        var number = 0
        text.forEach { char ->
            val digit = digits[char]
            if (digit != null) {
                number = digit
                return@forEach
            }
            // Characters that are neither digits nor units are skipped.
            val unit = units[char] ?: return@forEach
            if (unit >= 10_000) {
                total += (section + number) * unit
                section = 0
                number = 0
            } else {
                // A unit with no digit before it counts as one, so "十五" gives 10 + 5 = 15.
                if (number == 0) number = 1
                section += number * unit
                number = 0
            }
        }
        return (total + section + number).toDouble()
    }

    // Expands shorthand like "三百五" into "三百五十" by appending the next lower unit.
    private fun String.expandColloquialChineseInteger(): String {
        // A trailing digit after a unit means the next lower unit: "三百五" becomes "三百五十" (350), and
        // "两万三" becomes "两万三千" (23000). At least one character must come before the unit.
        val hundreds = Regex("^(.+百)([一二两三四五六七八九])$").matchEntire(this)
        if (hundreds != null) return "${hundreds.groupValues[1]}${hundreds.groupValues[2]}十"

        val thousands = Regex("^(.+千)([一二两三四五六七八九])$").matchEntire(this)
        if (thousands != null) return "${thousands.groupValues[1]}${thousands.groupValues[2]}百"

        val wan = Regex("^(.+万)([一二两三四五六七八九])$").matchEntire(this)
        return if (wan != null) "${wan.groupValues[1]}${wan.groupValues[2]}千" else this
    }

    /**
     * Every special category is flagged needsReview. Branch order settles overlaps: "退押金" matches
     * the refund branch before the deposit branch is reached.
     */
    private fun inferTransactionKind(value: String, fallbackType: String?): TransactionKindMatch {
        // Takes named arguments and passes them in constructor order (kind, needsReview, type,
        // warnings).
        fun match(
            kind: String,
            type: String,
            needsReview: Boolean = false,
            warnings: List<String> = emptyList(),
        ) = TransactionKindMatch(kind, needsReview, type, warnings)

        return when {
            Regex("退款|退货|原路退回|退费|微信红包退回|红包退回|退押金").containsMatchIn(value) ->
                match("refund", "income", needsReview = true)
            // 待报销 and 替公司 mean the money has not yet come back, so the type is expense; every
            // other reimbursement phrase is income.
            Regex("报销到账|已报销|待报销|可报销|公司报销|替公司|报销").containsMatchIn(value) ->
                match(
                    kind = "reimbursement",
                    type = if (Regex("待报销|替公司").containsMatchIn(value)) "expense" else "income",
                    needsReview = true,
                )
            Regex("微信零钱提现|提现到|从.+转到|从.+转入|转到|转入|充值到|账户间|转账").containsMatchIn(value) ->
                match("transfer", "transfer", needsReview = true)
            Regex("还花呗|还信用卡|信用卡还款|花呗还款|还贷款|还房贷|还车贷|还借款").containsMatchIn(value) ->
                match("repayment", "repayment", needsReview = true)
            // ".+还我" needs at least one character before 还我, so a bare "还我" does not match here.
            Regex("朋友还我|同事还我|.+还我|还款到账|应收回款").containsMatchIn(value) ->
                match("repayment", "income", needsReview = true)
            Regex("借给|借出|垫付|代付|我先垫|我垫|替.+买|替.+付").containsMatchIn(value) ->
                match("lending", "expense", needsReview = true)
            // "借给" never reaches this branch because the lending branch above matches it first.
            Regex("向.+借|借了.+(?:给我|到账)?|借款到账|借入").containsMatchIn(value) ->
                match("borrowing", "income", needsReview = true)
            // Sales, redemptions and dividends are income; purchases are expense.
            Regex(
                "买基金|买股票|买入|申购|认购|定投|基金赎回|赎回|卖出|卖掉|清仓|派息|买理财|理财产品",
            ).containsMatchIn(value) ->
                match(
                    kind = "investment",
                    type = if (Regex("赎回|卖出|卖掉|清仓|派息").containsMatchIn(value)) "income" else "expense",
                    needsReview = true,
                )
            Regex("押金|保证金|定金").containsMatchIn(value) ->
                match(
                    kind = "deposit",
                    type = if (value.contains("退")) "income" else "expense",
                    needsReview = true,
                )
            else -> {
                // Any type other than income yields kind expense.
                val type = inferType(value, fallbackType)
                val kind = if (type == "income") "income" else "expense"
                // An income that only says 到账, with no salary, bonus or interest word, is flagged
                // with a warning.
                val ambiguousArrival = value.contains("到账") &&
                    type == "income" &&
                    !Regex("工资|薪资|薪水|奖金|绩效|兼职|项目款|利息|分红").containsMatchIn(value)
                if (ambiguousArrival) {
                    return match(kind, type, true, listOf("仅凭“到账”无法确定是否为普通收入"))
                }
                // A dollar sign or a currency code or name triggers a review warning about
                // currency and exchange rate.
                val foreignCurrency = value.lowercase().contains('$') ||
                    Regex("usd|美元|美金|hkd|港币|eur|欧元|jpy|日元|日币|円|gbp|英镑", RegexOption.IGNORE_CASE)
                        .containsMatchIn(value)
                if (foreignCurrency) {
                    match(kind, type, true, listOf("检测到外币金额，当前保存前需要确认币种和汇率"))
                } else {
                    match(kind, type)
                }
            }
        }
    }

    /**
     * Priority order is the explicit type, then income keywords, then fallbackType, then
     * "expense".
     */
    private fun inferType(value: String, fallbackType: String?): String =
        inferExplicitType(value) ?: if (hasAny(value, incomeKeywords)) "income" else fallbackType ?: "expense"

}
