/*
 * Finds money amounts in free-form, mostly Chinese, bookkeeping text. Text is split into sentence
 * groups, then segments, then one clause per amount. extractAmounts runs several regular
 * expressions and helper collectors over the text, scores each hit, drops likely quantities and
 * drops hits nested inside wider ones. analyzeAmounts turns the surviving hits into ranked
 * candidates, picks a recommended one and warns when the top two scores are close.
 */
package com.raldera.quickaccounting.domain

object QuickEntryParser {
    /**
     * Fixed priority for Chinese numerals with no unit, used instead of a scoreAmountCandidate
     * result.
     */
    private const val AMOUNT_SCORE_BARE_CHINESE = 42

    private fun normalizeInput(text: String): String {
        // The first replace removes a comma only between digits when exactly three digits and then
        // a non-digit or the end follow, so "1,234元" becomes "1234元". Every other comma becomes a
        // space.
        return text
            .replace(Regex("(\\d),(?=\\d{3}(?:\\D|$))"), "$1")
            .replace(",", " ")
            .replace(Regex("[，。；;、]"), " ")
            .replace("￥", "¥")
            .replace("＋", "+")
            .replace("－", "-")
            .replace("×", "*")
            .replace("÷", "/")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun splitEntrySegmentGroups(text: String): List<List<String>> {
        // Groups whose segments are all empty are dropped, so the result never holds an empty
        // list.
        return text
            .split(Regex("[。！？!?]+"))
            .map(::splitEntrySegments)
            .filter { segment -> segment.isNotEmpty() }
    }

    private fun splitEntrySegments(text: String): List<String> {
        // Commas that are neither after a digit nor before a three-digit group become spaces, and
        // a "|" or "/" with whitespace on both sides is treated as a separator.
        return text
            .split(Regex("[；;\\n]+"))
            .map { segment ->
                segment
                    .replace(Regex("(?<!\\d),(?!\\d{3}(?:\\D|$))"), " ")
                    .replace(Regex("[，。、]"), " ")
                    .replace(Regex("\\s+[|/]\\s+"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
            }
            .filter { segment -> segment.isNotEmpty() }
            .flatMap { segment -> splitClauseSegments(segment) }
    }

    // Splits a segment holding several amounts into one clause per amount, cutting at the
    // first whitespace after each amount.
    private fun splitClauseSegments(segment: String): List<String> {
        val amounts = extractAmounts(segment)
        // With zero or one amount the segment is kept whole.
        if (amounts.size <= 1) return listOf(segment)

        val clauses = mutableListOf<String>()
        var clauseStart = 0
        // This relies on extractAmounts returning matches ordered by start.
        amounts.forEachIndexed { index, current ->
            val boundary = amounts.getOrNull(index + 1)
                ?.let { next ->
                    val gap = segment.substring(current.end, next.start)
                    val whitespaceOffset = gap.indexOfFirst(Char::isWhitespace)
                    // In "午饭30元 打车15元" the gap after "30元" is " 打车", so the whitespace offset is 0
                    // and the cut falls one character after the amount. With no whitespace in the
                    // gap, the cut falls right at the amount's end.
                    current.end + if (whitespaceOffset >= 0) whitespaceOffset + 1 else 0
                }
                ?: segment.length
            segment.substring(clauseStart, boundary).trim().takeIf { it.isNotEmpty() }?.let { clauses.add(it) }
            clauseStart = boundary
        }
        return clauses
    }

    private fun analyzeAmounts(input: String): AmountAnalysis {
        val matches = extractAmounts(input)
        // Candidates are ordered by score, then by larger value.
        val candidates = matches
            .map { match ->
                AmountCandidate(
                    value = roundMoney(match.amount),
                    reason = match.reason,
                    score = match.priority,
                    sourceText = match.text,
                )
            }
            .sortedWith(compareByDescending<AmountCandidate> { it.score }.thenByDescending { it.value })
        // The recommendation uses a different tie-break from the list. On equal priority the
        // later-starting match wins, then the larger amount.
        val recommended = matches.maxWithOrNull(
            compareBy<AmountMatch> { it.priority }.thenBy { it.start }.thenBy { it.amount },
        )
        // For example, top scores 80 and 72 differ by 8, which is at most 10, so a warning asks
        // the user to confirm the main amount.
        val warnings = if (
            candidates.size > 1 &&
            kotlin.math.abs((candidates.getOrNull(0)?.score ?: 0) - (candidates.getOrNull(1)?.score ?: 0)) <= 10
        ) {
            listOf("存在多个接近的金额候选，请确认主金额")
        } else {
            emptyList()
        }
        return AmountAnalysis(candidates, emptyList(), recommended, warnings)
    }

    private fun extractAmounts(input: String): List<AmountMatch> {
        val results = mutableListOf<AmountMatch>()

        // Captures an arithmetic chain of numbers and operators, with an optional currency sign or
        // unit, in group 1.
        val explicitEquationThousand = Regex(
            "(?:[¥$]\\s*)?((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?(?:\\s*[+\\-*/()]\\s*(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)+)\\s*(?:元|块钱|块|人民币|rmb|cny|usd|美元|美金|hkd|港币|eur|欧元|jpy|日元|日币|円|gbp|英镑)?",
            RegexOption.IGNORE_CASE,
        )
        val explicitThousand = Regex(
            "(?:(?:[¥$]|rmb|cny|usd|hkd|eur|jpy|gbp)\\s*)?((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)\\s*(?:元|块钱|块|人民币|rmb|cny|usd|美元|美金|hkd|港币|eur|欧元|jpy|日元|日币|円|gbp|英镑)?",
            RegexOption.IGNORE_CASE,
        )
        // Matches numeral, yuan unit, numeral and optional 毛 or 角, as in "三块五".
        val mixedChinese = Regex("([零〇○一二两三四五六七八九十拾百佰千仟万萬亿億点點半几壹贰貳叁參肆伍陆陸柒捌玖幺]+(?:元|块钱|块)[零〇○一二两三四五六七八九十拾百佰千仟万萬亿億点點半几壹贰貳叁參肆伍陆陸柒捌玖幺]+(?:毛|角)?)")
        val chineseWithLossy = Regex("([零〇○一二两三四五六七八九十拾百佰千仟万萬亿億点點半几壹贰貳叁參肆伍陆陸柒捌玖幺]+(?:毛|角))")
        val chinese = Regex("([零〇○一二两三四五六七八九十拾百佰千仟万萬亿億点點半几壹贰貳叁參肆伍陆陸柒捌玖幺]+(?:多|来|左右|上下|出头)?)\\s*(?:元|块钱|块|人民币|毛|角|美元|美金|港币|欧元|日元|日币|円|英镑)")
        // Matches numerals with no unit. They must not follow another numeral or digit and must be
        // followed by a separator or the end.
        val bareChinese = Regex(
            "(?<![零〇○一二两三四五六七八九十拾百佰千仟万萬亿億点點半几壹贰貳叁參肆伍陆陸柒捌玖幺\\d])([零〇○一二两三四五六七八九十拾百佰千仟万萬亿億点點半几壹贰貳叁參肆伍陆陸柒捌玖幺]+(?:多|来|左右|上下|出头)?)(?=\\s*$|[\\s，。；;、,|/])",
        )

        fun collect(
            regex: Regex,
            toValue: (String) -> Double,
        ) {
            // Group 1 is the number token. Whitespace and commas are removed before conversion, so
            // "1,200" becomes 1200.0. Non-finite and non-positive values are skipped.
            regex.findAll(input).forEach { result ->
                val numberToken = result.groupValues.getOrNull(1).orEmpty()
                val sourceText = result.value
                val parsed = toValue(
                    numberToken.replace(Regex("\\s+"), "").replace(",", ""),
                )
                if (!parsed.isFinite() || parsed <= 0.0) return@forEach
                val sourceStart = result.range.first
                // Trim surrounding whitespace from the matched text.
                val leadingTrim = sourceText.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: 0
                // A match can end in whitespace when \s* matches but no unit follows. For "30 打车",
                // the text "30 " gives a trailing index of 0, so end equals start plus 2.
                val trailingTrim = sourceText.indexOfLast { !it.isWhitespace() }.takeIf { it >= 0 } ?: sourceText.lastIndex
                val start = sourceStart + leadingTrim
                val endExclusive = sourceStart + trailingTrim + 1
                val text = input.substring(start, endExclusive)
                val score = scoreAmountCandidate(
                    input = input,
                    start = start,
                    endExclusive = endExclusive,
                    candidateText = text,
                    numberToken = numberToken,
                )
                results.add(
                    AmountMatch(
                        amount = parsed,
                        start = start,
                        end = endExclusive,
                        text = text,
                        priority = score.score,
                        reason = score.reason,
                    ),
                )
            }
        }

        // All patterns scan the whole input, so their hits may overlap. The overlaps are resolved
        // below.
        collect(explicitEquationThousand, ::evaluateExpression)
        collect(explicitThousand) { token ->
            token.toDoubleOrNull() ?: Double.NaN
        }
        collect(mixedChinese, ::parseChineseAmount)
        collect(chineseWithLossy, ::parseChineseAmount)
        collect(chinese, ::parseChineseAmount)
        collectBareChineseAmounts(input = input, bareChinese = bareChinese, output = results)
        collectUnitPriceMatches(input, results)
        collectSemanticAmountMatches(
            input,
            results,
            numberToken = "(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?",
            currencyPattern = "(?:元|块钱|块|人民币|rmb|cny|usd|美元|美金|hkd|港币|eur|欧元|jpy|日元|日币|円|gbp|英镑)",
        )

        // The order is by start, then the widest span first, then the higher priority first. This
        // makes the widest hit at each start the one kept.
        val sorted = results.filterNot { match -> isLikelyQuantity(input, match) }
            .sortedWith(
                compareBy<AmountMatch> { it.start }
                    .thenByDescending { it.end }
                    .thenByDescending { it.priority },
            )
        // Drop matches that lie entirely inside an already accepted match.
        val deduped = mutableListOf<AmountMatch>()
        for (next in sorted) {
            // For "12+3元", the expression hit covers 0 to 5. The explicitThousand hits "12" (0 to
            // 2) and "3元" (3 to 5) lie inside it and are dropped. Of two identical spans, only the
            // higher-priority one survives.
            val duplicate = deduped.any { existing ->
                next.start >= existing.start && next.end <= existing.end
            }
            if (!duplicate) {
                deduped.add(next)
            }
        }
        return deduped
    }

    private fun collectBareChineseAmounts(
        input: String,
        bareChinese: Regex,
        output: MutableList<AmountMatch>,
    ) {
        bareChinese.findAll(input).forEach { result ->
            val rawNumberToken = result.groupValues.getOrNull(1).orEmpty()
            // Approximation characters are removed only for the plausibility check. The raw token
            // is still what gets parsed.
            val numberToken = normalizeChineseNumberText(
                rawNumberToken.replace(Regex("[多来左右上下出头]"), ""),
            )
            if (!isLikelyBareChineseAmount(input, result.range.first, result.range.last + 1, numberToken)) {
                return@forEach
            }
            val amount = parseChineseAmount(rawNumberToken)
            if (!amount.isFinite() || amount <= 0.0) return@forEach
            output.add(
                AmountMatch(
                    amount = amount,
                    start = result.range.first,
                    end = result.range.last + 1,
                    text = result.value,
                    priority = AMOUNT_SCORE_BARE_CHINESE,
                    reason = "中文裸金额",
                ),
            )
        }
    }

}
