/*
 * Turns a one-sentence bill into one or more structured bookkeeping entries. parse normalizes the
 * text and reads context from the part before the first amount: category, date, time and tags. It
 * then splits the raw text into groups of segments and hands each segment to parseSegment with
 * that shared context. Within a group, a date or time found in one segment carries forward to the
 * segments after it. parseSegment selects an amount, infers kind and type, and derives the item
 * and category, then collects warnings that lower confidence. Segments without a usable amount or
 * category are dropped, and an empty result becomes a Failure.
 */
package com.raldera.quickaccounting.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 把一句话账单解析成结构化的记账条目。
 */
object QuickEntryParser {
    private val incomeKeywords = listOf("工资", "薪资", "薪水", "奖金", "绩效", "收入", "收款", "到账", "兼职收入", "项目款", "理财收益", "利息", "分红", "报销到账")
    private val expenseNoiseWords = listOf("花了", "花掉", "消费", "支付", "付款", "购买", "买了", "买", "付了", "给了")
    private val incomeNoiseWords = listOf("到账", "收入", "收款", "入账")
    private val typeNoiseWords = listOf("支出", "收入", "记账", "一笔", "账单")
    // 支付渠道、汇总金额和分摊尾巴等不属于商品项目的词，例如“微信支付 / 合计 / 原价 / 我付 / 优惠券 / 待报销”。
    private val paymentNoiseWords = listOf("微信支付", "支付宝付款", "支付凭证", "交易记录", "实付", "实际支付", "实际付款", "我付", "本人付", "自己付", "自付", "总共", "合计", "共计", "总价", "总额", "应付", "订单金额", "账单金额", "原价", "优惠", "优惠券", "满减", "立减", "抵扣", "券", "人均", "每人", "均摊", "我出", "我掏", "AA", "aa", "垫付", "代付", "待报销")
    private val explicitExpenseKeywords = listOf("支出", "花了", "花掉", "消费", "支付", "付款", "付了", "买了", "买")
    // 中英文金额单位。
    private val amountUnits = listOf("元", "块钱", "块", "人民币", "rmb", "cny", "usd", "美元", "美金", "hkd", "港币", "eur", "欧元", "jpy", "日元", "日币", "円", "gbp", "英镑")
    private val measureWords = listOf("碗", "杯", "个", "份", "瓶", "包", "袋", "张", "件", "盒", "斤", "次", "顿", "盘", "支", "套", "本", "节", "期")
    private val structuredFieldNames = listOf("商品名称", "订单内容", "交易对方", "交易时间", "支付时间", "创建时间", "完成时间", "付款方式", "支付方式", "收款方", "付款方", "商户", "商家", "店铺", "门店", "商品", "说明", "项目", "内容", "事项", "品名", "名称", "金额", "分类", "类别", "账户", "账号", "日期", "时间", "标签", "备注", "类型", "收支", "对方")
    private val sharedCategoryLeadKeywords = listOf("超市", "便利店", "菜场", "水果店", "药店", "医院", "地铁", "公交", "停车", "加油", "淘宝", "京东", "拼多多", "美团", "饿了么", "滴滴", "携程", "飞猪")
    private val mealItemKeywords = listOf("早餐", "早饭", "午餐", "午饭", "中饭", "晚餐", "晚饭", "夜宵", "宵夜")
    /**
     * Each time word is paired with a default clock time, for example 午饭 gives 12:00 and 夜宵 gives
     * 22:00.
     */
    private val approximateTimeKeywords = listOf(
        ApproximateTimeKeyword("凌晨", "01:00"), ApproximateTimeKeyword("清晨", "07:00"), ApproximateTimeKeyword("今早", "08:00"), ApproximateTimeKeyword("明早", "08:00"), ApproximateTimeKeyword("早餐", "08:00"), ApproximateTimeKeyword("早饭", "08:00"), ApproximateTimeKeyword("早上", "08:00"), ApproximateTimeKeyword("上午", "09:00"),
        ApproximateTimeKeyword("中午", "12:00"), ApproximateTimeKeyword("午餐", "12:00"), ApproximateTimeKeyword("午饭", "12:00"), ApproximateTimeKeyword("中饭", "12:00"), ApproximateTimeKeyword("下午", "15:00"), ApproximateTimeKeyword("傍晚", "18:00"), ApproximateTimeKeyword("今晚", "18:00"), ApproximateTimeKeyword("昨晚", "18:00"),
        ApproximateTimeKeyword("前晚", "18:00"), ApproximateTimeKeyword("晚餐", "18:00"), ApproximateTimeKeyword("晚饭", "18:00"), ApproximateTimeKeyword("晚上", "18:00"), ApproximateTimeKeyword("夜宵", "22:00"), ApproximateTimeKeyword("宵夜", "22:00"), ApproximateTimeKeyword("夜里", "22:00")
    )
    /**
     * Maps transaction kinds other than expense and income to readable labels for the review
     * warning in parseSegment; a kind missing here is labelled 高风险 instead.
     */
    private val highRiskKindLabels = mapOf(
        "borrowing" to "借入",
        "deposit" to "押金/定金",
        "investment" to "投资/资产转换",
        "lending" to "借出/垫付",
        "refund" to "退款/退回",
        "reimbursement" to "报销",
        "repayment" to "还款",
        "transfer" to "账户转账"
    )

    private val categoryAliases: List<CategoryKeywordGroup> = CategoryKeywordCatalog.expenseAliases

    private val incomeCategoryAliases: List<CategoryKeywordGroup> = CategoryKeywordCatalog.incomeAliases

    private val familyKeywords = listOf("妈妈", "爸爸", "父母", "家里", "家用", "家庭", "孩子", "生活费", "红包")
    private val commuteKeywords = listOf("地铁", "公交", "通勤", "打车", "滴滴")

    /**
     * Returns Success only when at least one segment yields an entry.
     */
    fun parse(input: String): ParseResult {
        val rawText = input.trim()
        // Whitespace-only input is trimmed to empty and rejected with an example sentence.
        if (rawText.isEmpty()) {
            return ParseResult.Failure("请输入一句话账单，例如：一碗羊肉米线22元")
        }
        val normalized = normalizeInput(rawText)
        val primaryAmount = extractAmounts(normalized).firstOrNull()
        // The context is the text before the first amount, or the whole text if there is no
        // amount, so item words after the price do not leak into the shared category, date or
        // time.
        val contextScanText = if (primaryAmount == null) normalized else normalized.substring(0, primaryAmount.start)
        val structuredFields = extractStructuredFields(contextScanText)
        val sharedCategory = structuredFields.category
            ?: pickCategory(contextScanText, structuredFields.type ?: "expense")
        val sharedDate = extractDate(contextScanText)?.date
        val sharedTime = extractTime(contextScanText)?.time
        // The guessed category is shared only when something marks it explicitly, such as a
        // structured field or a lead word like 超市; otherwise each segment decides its own
        // category.
        val hasExplicitCategory = structuredFields.category != null
            || hasExplicitCategoryMarker(contextScanText)
            || hasAny(contextScanText, sharedCategoryLeadKeywords)
        val fallbackCategory = if (hasExplicitCategory) sharedCategory else null
        // Tags from structured fields take precedence; explicit tags are searched in the whole
        // text only when those are empty.
        val sharedTags = structuredFields.tagIds.ifEmpty { extractExplicitTagIds(normalized) }
        // Splitting uses the raw text, so each segment is normalized again below.
        val segmentGroups = splitEntrySegmentGroups(rawText)
        val entries = segmentGroups.flatMapIndexed { groupIndex, group ->
            var groupDate = if (groupIndex == 0) sharedDate else null
            var groupTime = if (groupIndex == 0) sharedTime else null
            group.mapNotNull { segment ->
                val entry = parseSegment(segment, fallbackCategory, groupDate, sharedTags, groupTime, structuredFields.type)
                val segmentNormalized = normalizeInput(segment)
                val parsedDate = extractDate(segmentNormalized)?.date
                val parsedTime = extractTime(segmentNormalized)?.time
                if (parsedDate != null) {
                    // 同一组里，只要某一段自身带日期，就把这个日期作为后续明细的共享值。
                    groupDate = parsedDate
                    // A new date also replaces the time, even with null, so an earlier time is not
                    // attached to a different day.
                    groupTime = parsedTime
                } else if (parsedTime != null) {
                    groupTime = parsedTime
                }
                entry
            }
        }
        if (entries.isEmpty()) {
            return ParseResult.Failure("还缺少账单内容或金额，请补充一下")
        }
        return ParseResult.Success(entries)
    }

    private fun parseSegment(
        input: String,
        sharedCategory: Category?,
        sharedDate: String?,
        sharedTagIds: List<String>,
        sharedTime: String?,
        structuredTypeHint: String?
    ): ParsedQuickEntry? {
        val rawSegment = input.trim()
        val segmentNormalized = normalizeInput(rawSegment)
        val structuredFields = extractStructuredFields(segmentNormalized, structuredTypeHint)
        val date = extractDate(segmentNormalized)
        val time = extractTime(segmentNormalized)
        val amountAnalysis = analyzeAmounts(segmentNormalized)
        val amountMatch = amountAnalysis.selected
            ?: return null
        // Zero or negative amounts drop the segment just as a missing amount does.
        if (amountMatch.amount <= 0) return null

        // A structured type also steers kind inference, but the final type prefers the structured
        // value over the inferred one.
        val kindMatch = inferTransactionKind(segmentNormalized, structuredFields.type ?: structuredTypeHint)
        val finalType = structuredFields.type ?: kindMatch.type

        // The item comes first from a structured field, then from cleaned text around the amount,
        // and finally from a fallback based on the type.
        val item = structuredFields.item?.cleanupStructuredText()
            ?: cleanupItem(segmentNormalized, amountMatch)
            ?: fallbackItemText(segmentNormalized, finalType)
        // A fallback item starting with 未命名 is flagged so the user confirms it.
        val missingItemWarnings = if (item.startsWith("未命名")) listOf("缺少明确项目内容，请确认") else emptyList()
        // A structured category gets a fixed score of 98; a null from decideCategory drops the
        // segment.
        val categoryDecision = structuredFields.category?.let {
            CategoryDecision(it, 98)
        } ?: decideCategory(
            rawText = segmentNormalized,
            itemText = item,
            type = finalType,
            fallbackCategory = sharedCategory
        ) ?: return null
        val category = categoryDecision.category
        // distinct keeps the first occurrence, so shared tags come first.
        val tagIds = (sharedTagIds + structuredFields.tagIds + inferTagIds(item)).distinct()
        // Tag ids with no matching tag in QuickAccountingContext stay in tagIds but get no name.
        val tagNames = tagIds.mapNotNull { tagId -> QuickAccountingContext.tags.firstOrNull { it.id == tagId }?.name }
        // Kinds such as refund or transfer always need review.
        val requiresLedgerSemanticReview = kindMatch.kind !in setOf("expense", "income")
        val warnings = mutableListOf<String>().apply {
            addAll(kindMatch.warnings)
            addAll(amountAnalysis.warnings)
            addAll(missingItemWarnings)
            addAll(categoryDecision.warnings)
            addAll(reviewWarnings(segmentNormalized, amountMatch))
            // The generic high-risk warning is added only when no more specific warning exists, to
            // avoid repeating the message.
            if (requiresLedgerSemanticReview && isEmpty()) {
                add("检测到${highRiskKindLabels[kindMatch.kind] ?: "高风险"}语义，保存前需要确认")
            }
        }.toList()
        val needsReview = kindMatch.needsReview || requiresLedgerSemanticReview || warnings.isNotEmpty()
        // Review caps the score at 45, which always maps to low. A score of 98 becomes 45 and low,
        // while an unreviewed 60 stays medium.
        val reviewScore = if (needsReview) categoryDecision.confidenceScore.coerceAtMost(45) else categoryDecision.confidenceScore
        return ParsedQuickEntry(
            amountCandidates = amountAnalysis.candidates,
            entry = BookkeepingEntry(
                type = finalType,
                transactionKind = kindMatch.kind,
                amount = amountMatch.amount.roundMoney(),
                item = item,
                categoryId = category.id,
                categoryName = category.name,
                date = date?.date ?: sharedDate ?: todayString(),
                time = time?.time ?: sharedTime ?: currentTimeString(),
                note = "",
                rawText = rawSegment,
                tagIds = tagIds,
                tagNames = tagNames,
                needsReview = needsReview,
                warnings = warnings,
                confidence = if (reviewScore >= 80) "high" else if (reviewScore >= 55) "medium" else "low",
                confidenceScore = reviewScore
            ),
            ignoredNumbers = amountAnalysis.ignoredNumbers
        )
    }

    /*
     * Finds money amounts in free-form, mostly Chinese, bookkeeping text. Text is split into sentence
     * groups, then segments, then one clause per amount. extractAmounts runs several regular
     * expressions and helper collectors over the text, scores each hit, drops likely quantities and
     * drops hits nested inside wider ones. analyzeAmounts turns the surviving hits into ranked
     * candidates, picks a recommended one and warns when the top two scores are close.
     */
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
            .filter { group -> group.isNotEmpty() }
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
                    amount = match.amount.roundMoney(),
                    reason = match.reason,
                    score = match.priority,
                    text = match.text,
                )
            }
            .sortedWith(compareByDescending<AmountCandidate> { it.score }.thenByDescending { it.amount })
        // The recommendation uses a different tie-break from the list. On equal priority the
        // later-starting match wins, then the larger amount.
        val recommended = matches.maxWithOrNull(
            compareBy<AmountMatch> { it.priority }.thenBy { it.start }.thenBy { it.amount },
        )
        // For example, top scores 80 and 72 differ by 8, which is at most 10, so a warning asks
        // the user to confirm the main amount.
        val warnings = if (
            candidates.size > 1 &&
            abs((candidates.getOrNull(0)?.score ?: 0) - (candidates.getOrNull(1)?.score ?: 0)) <= 10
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
                // the text "30 " gives a trailing index of 1, so end equals start plus 2.
                val trailingTrim = sourceText.indexOfLast { !it.isWhitespace() }.takeIf { it >= 0 } ?: sourceText.lastIndex
                val start = sourceStart + leadingTrim
                val endExclusive = sourceStart + trailingTrim + 1
                val text = input.substring(start, endExclusive)
                val score = scoreAmountCandidate(
                    source = input,
                    start = start,
                    end = endExclusive,
                    matchText = text,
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
        collect(explicitEquationThousand, ::safeEvaluateAmount)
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
            val numberToken = (
                rawNumberToken.replace(Regex("[多来左右上下出头]"), "")
            ).normalizeChineseNumberText()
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

    /*
     * Finds candidate amounts in free text with regexes and turns each into an AmountMatch that
     * carries a value, a half-open span, the matched text, a priority and a reason. The two collect
     * routines append to a list the caller supplies, and never clear it. Semantic matches work a
     * single value out of several amounts in one phrase, using extractNumericAmounts on the matched
     * span. scoreAmountCandidate ranks a lone number by the words around it. isLikelyQuantity and
     * isInsideDateOrTime drop numbers that overlap dates, clock times, ordinals or counts.
     */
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
                        amount = quantity * unitPrice,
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
            amount = value,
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
        matchText: String,
        numberToken: String
    ): Score {
        val before = source.substring(max(0, start - 8), start)
        val after = source.substring(end, min(source.length, end + 8))
        val matchTextLower = matchText.lowercase(Locale.ROOT)
        return when {
            before.contains(Regex("(金额)\\s*[:：=]\\s*$")) -> Score("字段式金额", 100)
            before.contains(Regex("(实付|实际支付|实际付款|实际花了|我付|我出|我掏|本人付|到账)\\s*$")) -> Score("高优先级金额词附近", 90)
            after.contains(Regex("^\\s*(实付|实际支付|实际付款|实际花了|我付|我出|我掏|本人付|到账)"))-> Score("高优先级金额词附近", 90)
            before.contains(Regex("(人均|每人|均摊|每位|每个)\\s*$")) -> Score("人均金额", 85)
            before.contains(Regex("(原价|标价|应付|订单金额|账单金额|优惠|优惠券|满减|立减|减免|折扣|打折|抵扣|红包|返现|券|满|减)\\s*$")) -> Score("优惠或原价金额", 20)
            matchTextLower.contains("¥") || matchTextLower.contains("$") || hasAny(matchTextLower, amountUnits) || matchText.contains(Regex("[毛角]")) -> Score("带货币符号或单位", 80)
            // Any arithmetic operator or parenthesis in the number token marks it as a formula.
            numberToken.any { it in "+-*/()" } -> Score("纯金额公式", 70)
            numberToken.contains(Regex("^[零一二两三四五六七八九十百千万亿几点半]+")) && matchText.contains(Regex("(?:元|块|毛|角)")) -> Score("中文金额带单位", 60)
            before.contains(Regex("(支付|付款|付了|花了|消费|买了|买)\\s*$")) -> Score("强支出词附近", 50)
            else -> Score("裸数字金额", 30)
        }
    }

    /**
     * Here lowerText is the whole lowercased match text. A currency marker in it overrides the
     * measure-word and ordinal checks, but an overlap with a date or time is still checked before
     * it.
     */
    private fun isLikelyQuantity(source: String, match: AmountMatch): Boolean {
        if (isInsideDateOrTime(source, match)) {
            return true
        }
        val lowerText = match.text.lowercase(Locale.ROOT)
        if (lowerText.contains("¥") || hasAny(lowerText, amountUnits) || lowerText.contains(Regex("[毛角]"))) {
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

    /*
     * Turns free-form bookkeeping text into amounts and transaction classifications. One evaluator
     * handles digit arithmetic with two stacks and precedence. parseChineseAmount rewrites Chinese
     * money phrases into a canonical form, then tries fixed shapes: jiao only, yuan-and-half, yuan
     * plus one jiao digit, then a decimal point. If none of these fit, it falls back to
     * parseChineseInteger. inferTransactionKind tests keyword groups in a fixed order, so an earlier
     * category wins when text matches several; only the last branch calls inferType. No state is kept
     * between calls.
     */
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
        val pointParts = normalizedText.removeSuffix("元").split("点")
        if (pointParts.size == 2) {
            val integer = parseChineseInteger(pointParts[0], digits)
            val fraction = pointParts[1]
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

    /*
     * Turns free-form Chinese bookkeeping text into structured pieces: income or expense type, an
     * explicit category, an item name, notes and tag ids. Labeled "name: value" fields are all read
     * through readFieldValue, where each value runs until the next recognised label or the end of the
     * text. Category and tag lookups match against QuickAccountingContext.categories and tags, so
     * results depend on what that context holds at call time. cleanupItem takes the raw text and a
     * located amount span, then strips markers, noise words, dates, times, units and counts in a fixed
     * order to leave an item name.
     */
    /**
     * A labeled "类型"/"收支" field decides first. Otherwise keywords are scanned with expense checked
     * before income, so text holding both kinds returns "expense". Returns null when nothing
     * matches.
     */
    private fun inferExplicitType(value: String): String? {
        if (Regex("(?:类型|收支)\\s*[:：=]\\s*收入").containsMatchIn(value)) return "income"
        if (Regex("(?:类型|收支)\\s*[:：=]\\s*(?:支出|消费)").containsMatchIn(value)) return "expense"
        return when {
            hasAny(value, explicitExpenseKeywords) -> "expense"
            hasAny(value, incomeKeywords) -> "income"
            else -> null
        }
    }

    /**
     * A labeled type beats fallbackType, and the result narrows the category search. With no type
     * at all, the category's own type is used only when it is "expense" or "income". For example,
     * "分类:餐饮" with an expense category named 餐饮 yields type "expense".
     */
    private fun extractStructuredFields(value: String, fallbackType: String? = null): StructuredFields {
        val explicitType = readTypeField(value) ?: fallbackType
        val explicitCategory = findExplicitCategory(value, explicitType)
        val item = readItemField(value)
        val notes = readFieldValue(value, listOf("备注"))
        val tagIds = extractExplicitTagIds(value)

        return StructuredFields(
            type = explicitType ?: explicitCategory?.type?.takeIf { it == "expense" || it == "income" },
            category = explicitCategory,
            item = item,
            note = notes,
            tagIds = tagIds
        )
    }

    /**
     * "收入" is tested first, so a value containing both words gives "income". A null result lets
     * the caller use its fallback.
     */
    private fun readTypeField(value: String): String? {
        val raw = readFieldValue(value, listOf("类型", "收支")) ?: return null
        return when {
            raw.contains("收入") -> "income"
            raw.contains("支出") || raw.contains("消费") -> "expense"
            else -> null
        }
    }

    /**
     * Product-style labels are tried first. Merchant or counterparty labels become the item only
     * when none of those labels has a non-empty value.
     */
    private fun readItemField(value: String): String? {
        readFieldValue(
            value,
            listOf("商品名称", "订单内容", "商品", "品名", "项目", "内容", "事项", "名称", "说明")
        )?.let { return it }

        return readFieldValue(
            value,
            listOf("商户", "商家", "店铺", "门店", "交易对方", "收款方", "付款方", "对方")
        )
    }

    /**
     * A label must sit at the start of the text or after whitespace, followed by ":", "：" or "=".
     * The lazy group stops before the next label from structuredFieldNames or at the end of the
     * text. A blank value gives null.
     */
    private fun readFieldValue(value: String, names: List<String>): String? {
        val namePattern = names.fieldPattern()
        val structuredPattern = structuredFieldNames.fieldPattern()
        val regex = Regex(
            pattern = "(?:^|\\s)(?:$namePattern)\\s*[:：=]\\s*(.*?)(?=\\s*(?:$structuredPattern)\\s*[:：=]|$)",
            options = setOf(RegexOption.IGNORE_CASE)
        )
        return regex.find(value)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Labeled category text is matched case-insensitively in both directions, and the first
     * category in context order wins. If a label is present but matches nothing, the result is
     * null and no bare-name scan runs. A bare name needs a start, whitespace or separator boundary
     * on both sides.
     */
    private fun findExplicitCategory(value: String, type: String?): Category? {
        val categories = QuickAccountingContext.categories.filter { category ->
            category.type == "expense" || category.type == "income"
        }.filter { category ->
            type == null || category.type == type
        }

        val categoryText = readFieldValue(value, listOf("分类", "类别"))
        if (categoryText != null) {
            val loweredText = categoryText.lowercase()
            return categories.firstOrNull { category ->
                val loweredName = category.name.lowercase()
                loweredText.contains(loweredName) || loweredName.contains(loweredText)
            }
        }

        return categories.firstOrNull { category ->
            Regex("(?:^|\\s|[:：=])${Regex.escape(category.name)}(?:\\s|[:：=]|$)").containsMatchIn(value)
        }
    }

    /**
     * Unlike findExplicitCategory, a bare name counts here only when followed by a colon, not "=".
     */
    private fun hasExplicitCategoryMarker(value: String): Boolean {
        if (readFieldValue(value, listOf("分类", "类别")) != null) return true
        return QuickAccountingContext.categories.any { category ->
            Regex("(?:^|\\s)${Regex.escape(category.name)}\\s*[:：]").containsMatchIn(value)
        }
    }

    /**
     * A linked set keeps first-seen order and drops duplicates. Only names exactly equal to a
     * context tag give ids, returned in context order.
     */
    private fun extractExplicitTagIds(value: String): List<String> {
        val tagNames = linkedSetOf<String>()
        readFieldValue(value, listOf("标签"))?.let { tagText ->
            tagText.split(Regex("[\\s/|]+"))
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { tagNames.add(it) }
        }

        // The hashtag body allows CJK characters, ASCII letters, digits, "_" and "-", so "#早餐，"
        // captures 早餐.
        Regex("#([\\u4e00-\\u9fa5A-Za-z0-9_-]+)")
            .findAll(value)
            .forEach { tagNames.add(it.groupValues[1]) }

        return QuickAccountingContext.tags
            .filter { tag -> tagNames.contains(tag.name) }
            .map { it.id }
    }

    private fun cleanupItem(value: String, amountMatch: AmountMatch): String? {
        // A space replaces the amount so the words on either side do not fuse. The match's start
        // and end must be valid indices into value.
        var cleaned = value.substring(0, amountMatch.start) + " " + value.substring(amountMatch.end)

        QuickAccountingContext.categories.forEach { category ->
            val categoryPattern = Regex.escape(category.name)
            cleaned = cleaned.replace(Regex("(?:分类|类别)\\s*[:：=]?\\s*$categoryPattern"), " ")
            cleaned = cleaned.replace(Regex("(?:^|\\s)$categoryPattern\\s*[:：]"), " ")
        }
        QuickAccountingContext.tags.forEach { tag ->
            cleaned = cleaned.replace("#${tag.name}", " ")
        }
        // compactItem is computed before noise words are stripped, so it still sees action words.
        // Noise words are removed longest-first so shorter words cannot split longer ones.
        val compactItem = compactExpenseActionItem(cleaned)

        (incomeNoiseWords + expenseNoiseWords + typeNoiseWords + paymentNoiseWords)
            .sortedByDescending { it.length }
            .forEach { noise ->
                cleaned = cleaned.replace(noise, " ")
            }
        // The meal word is captured before the meal stripping step, so "午饭 30" still ends as 午饭.
        val mealItem = mealItemKeywords.firstOrNull { cleaned.contains(it) }

        cleaned = removeStructuredFieldsPattern().replace(cleaned, " ")
        cleaned = cleaned.replace(
            Regex("满\\s*\\d+(?:\\.\\d+)?\\s*减\\s*\\d+(?:\\.\\d+)?"),
            " "
        )
        cleaned = cleaned.replace(
            Regex("(?:总共|合计|共计|原价|标价|优惠|满减|立减|减免|折扣|返现|红包|抵扣|券)\\s*\\d+(?:\\.\\d+)?"),
            " "
        )
        // Full dates go before the short "5-1" and "5月1日" forms, so no year is left behind.
        cleaned = cleaned.replace(
            Regex("\\d{4}[-年/]\\d{1,2}[-月/]\\d{1,2}(?:日|号)?"),
            " "
        )
        cleaned = cleaned.replace(
            Regex("(?:上上周|上周|本周|这周|下周|下下周)?(?:周|星期|礼拜)[一二三四五六日天]"),
            " "
        )
        cleaned = cleaned.replace(Regex("\\d{1,2}[/-]\\d{1,2}"), " ")
        cleaned = cleaned.replace(Regex("\\d{1,2}\\s*月\\s*\\d{1,2}\\s*(?:日|号)?"), " ")
        cleaned = cleaned.replace(Regex("\\d{1,2}\\s*(?:日|号)"), " ")
        cleaned = cleaned.replace(Regex("(大前天|前天|昨天|昨日|今天|今日|明天|明日|后天|大后天|昨晚|今晚|今早|明早|前晚)"), " ")
        cleaned = cleaned.replace(
            Regex("(?:(?:凌晨|早上|上午|中午|下午|晚上|夜里|傍晚)\\s*)?(?:\\d{1,2}|[零一二两三四五六七八九十]{1,3})\\s*[：:]\\s*\\d{1,2}"),
            " "
        )
        // Matches times such as "下午三点半" or "8点15分".
        cleaned = cleaned.replace(
            Regex("(?:(?:凌晨|早上|上午|中午|下午|晚上|夜里|傍晚)\\s*)?(?:\\d{1,2}|[零一二两三四五六七八九十]{1,3})\\s*点\\s*(?:半|一刻|三刻|(?:\\d{1,2}|[零一二两三四五六七八九十]{1,3})\\s*分?)?"),
            " "
        )
        cleaned = cleaned.replace(
            Regex("(凌晨|清晨|早上|上午|中午|下午|傍晚|晚上|夜里|早餐|早饭|午餐|午饭|中饭|晚餐|晚饭|夜宵|宵夜)"),
            " "
        )

        // Remove standalone integers or decimal numbers.
        cleaned = cleaned.replace(
            Regex("(?:^|\\s)\\d+(?:\\.\\d+)?(?=\\s|$)"),
            " "
        )
        cleaned = cleaned.replace(
            Regex("(?:块钱|人民币|元|块|rmb|cny)", RegexOption.IGNORE_CASE),
            " "
        )
        // Drops a leading head count such as "我两个人AA".
        cleaned = cleaned.replace(
            Regex("^[我\\s]*(?:一|二|两|三|四|五|六|七|八|九|十|\\d)+个人\\s*(?:AA|aa)?"),
            ""
        )
        cleaned = cleaned.replace(
            Regex("^[我\\s]*(?:一|二|两|三|四|五|六|七|八|九|十|\\d)+(?:${measureWords.joinToString("|")})"),
            ""
        )
        cleaned = cleaned.replace(
            Regex("(?:一|二|两|三|四|五|六|七|八|九|十|\\d)+(?:${measureWords.joinToString("|")})$"),
            ""
        )

        cleaned = cleaned.replace(Regex("^\\s*(?:的|了|给|转给|转|发给)+"), "")
        cleaned = cleaned.replace(Regex("^(?:在|用|通过|从|从账户)+"), "")
        cleaned = cleaned.replace(Regex("[:：=@,，、|/\\\\-]+"), " ")
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()

        // compactItem wins when cleaning leaves at most one character. Otherwise the cleaned text
        // is returned, then mealItem, else null.
        if (compactItem != null && cleaned.length <= 1) return compactItem
        return cleaned.takeIf { it.isNotBlank() } ?: mealItem
    }

    /*
     * Turns free-form Chinese bookkeeping text into entry details: a category, tag ids, a date, a
     * fallback item label and review warnings. Category choice is the core path: decideCategory takes
     * the categories of the wanted type from QuickAccountingContext, scores each through
     * scoreCategoryCandidate, which uses hasKeywordHit and scoreKeywordHit, then ranks them and turns
     * the top score into a confidence. The fallbacks apply when nothing scores high enough. Categories
     * and tags are read from QuickAccountingContext on every call, so results follow whatever that
     * shared context holds at the time.
     */
    /**
     * Strips relative-day and time-of-day words, then all separators and whitespace, and returns
     * the text only if it then exactly equals an entry of compactExpenseActionItems; "昨天 买菜"
     * becomes "买菜", while any extra character gives null.
     */
    private fun compactExpenseActionItem(value: String): String? {
        val compact = value
            .replace(Regex("(大前天|前天|昨天|昨日|今天|今日|明天|明日|后天|大后天|昨晚|今晚|今早|明早|前晚)"), " ")
            .replace(Regex("(凌晨|清晨|早上|上午|中午|下午|傍晚|晚上|夜里)"), " ")
            .replace(Regex("[：:=@,，、|/\\\\\\-\\s]+"), "")
            .trim()
        return compactExpenseActionItems.firstOrNull { it == compact }
    }

    private fun pickCategory(
        text: String,
        type: String,
        fallbackCategory: Category? = null,
    ): Category? {
        // The same text serves as both raw and item text, so the +11 bonus for hits in two
        // different texts never applies here.
        return decideCategory(text, text, type, fallbackCategory)?.category
    }

    private fun decideCategory(
        rawText: String,
        itemText: String,
        type: String,
        fallbackCategory: Category? = null,
    ): CategoryDecision? {
        val categories = QuickAccountingContext.categories.filter { it.type == type }
        if (categories.isEmpty()) return null
        val aliases = if (type == "income") incomeCategoryAliases else categoryAliases
        // A category's position in the context list is the last tie-breaker, after score and
        // matched keyword count.
        val categoryOrder = categories.mapIndexed { index, category -> category.name to index }.toMap()
        val normalizedRawText = rawText.lowercase()
        val normalizedItemText = itemText.lowercase()
        val scored = categories.mapNotNull { category ->
            scoreCategoryCandidate(category, aliases, normalizedRawText, normalizedItemText, fallbackCategory)
        }.sortedWith(
            compareByDescending<CategoryCandidate> { it.score }
                .thenByDescending { it.hitCount }
                .thenBy { categoryOrder[it.category.name] ?: Int.MAX_VALUE },
        )
        val best = scored.firstOrNull()
        if (best != null && best.score >= MIN_CATEGORY_SCORE) {
            val second = scored.getOrNull(1)
            // A runner-up within 8 points that also reaches MIN_CATEGORY_SCORE marks a conflict;
            // best 40 against second 33 is a conflict, against 31 it is not.
            val conflict = if (second != null && second.score >= MIN_CATEGORY_SCORE && best.score - second.score <= 8) {
                listOf("分类可能是${best.category.name}或${second.category.name}，请确认")
            } else {
                emptyList()
            }
            // A conflict caps confidence at 58 whatever the score; otherwise a best score of 50
            // gives 92 and 25 gives 72.
            val confidence = when {
                conflict.isNotEmpty() -> 58
                best.score >= 72 -> 96
                best.score >= 48 -> 92
                best.score >= 32 -> 84
                else -> 72
            }
            return CategoryDecision(best.category, confidence, conflict)
        }
        // A caller-supplied fallback of the matching type wins over the named default, with
        // confidence 70 and no warning.
        if (fallbackCategory?.type == type) {
            return CategoryDecision(fallbackCategory, 70)
        }
        // If no category has the default name for the type, the first filtered category is used;
        // this list is non-empty because of the earlier check.
        val fallback = categories.firstOrNull { it.name == fallbackCategoryName(type) }
            ?: categories.first()
        return CategoryDecision(
            fallback,
            if (type == "expense" || type == "income") 45 else 72,
            if (type == "expense" || type == "income") listOf("未找到明确分类关键词，请确认分类") else emptyList(),
        )
    }

    private fun scoreCategoryCandidate(
        category: Category,
        aliases: List<CategoryKeywordGroup>,
        normalizedRawText: String,
        normalizedItemText: String,
        fallbackCategory: Category?,
    ): CategoryCandidate? {
        var score = 0
        var matchedKeywordCount = 0
        val normalizedCategoryName = category.name.lowercase()
        // The category name alone scores 70 in the item text or 55 in the raw text, enough to pass
        // MIN_CATEGORY_SCORE without any alias.
        if (normalizedItemText.hasKeywordHit(normalizedCategoryName)) {
            score += 70
            matchedKeywordCount += 1
        } else if (normalizedRawText.hasKeywordHit(normalizedCategoryName)) {
            score += 55
            matchedKeywordCount += 1
        }

        // Keywords from every alias group that lists this category are merged and deduplicated
        // case-insensitively, so a shared keyword is not counted twice.
        val keywords = aliases
            .filter { category.name in it.names }
            .flatMap { it.keywords }
            .distinctBy { it.lowercase() }
        keywords.forEach { keyword ->
            val normalizedKeyword = keyword.lowercase()
            val keywordScore = scoreKeywordHit(
                keyword = normalizedKeyword,
                normalizedRawText = normalizedRawText,
                normalizedItemText = normalizedItemText,
            )
            if (keywordScore > 0) {
                score += keywordScore
                matchedKeywordCount += 1
            }
        }

        // The fallback bonus of 6 is below MIN_CATEGORY_SCORE, so on its own it only affects
        // ranking and never makes a category accepted.
        if (fallbackCategory?.name == category.name) {
            score += 6
        }
        // Categories scoring zero yield null and drop out of ranking entirely.
        return score.takeIf { it > 0 }?.let { CategoryCandidate(category, it, matchedKeywordCount) }
    }

    private fun scoreKeywordHit(
        keyword: String,
        normalizedRawText: String,
        normalizedItemText: String,
    ): Int {
        if (keyword.isBlank()) return 0
        val hitItem = normalizedItemText.hasKeywordHit(keyword)
        val hitRaw = normalizedRawText.hasKeywordHit(keyword)
        if (!hitItem && !hitRaw) return 0

        // Longer keywords weigh more: a two-character hit only in the raw text gives 16, only in
        // the item text 24, and in both texts when they differ 27.
        val baseScore = when (keyword.length) {
            1 -> 4
            2 -> 16
            3, 4 -> 22
            else -> 28
        }
        return when {
            hitItem && hitRaw && normalizedItemText != normalizedRawText -> baseScore + 11
            hitItem -> baseScore + 8
            else -> baseScore
        }
    }

    // Keywords with any non-ASCII character match anywhere; ASCII keywords must not touch other letters or digits.
    private fun String.hasKeywordHit(keyword: String): Boolean {
        // Only lowercase letters and digits count as ASCII here, which matches the lowercased text
        // and keywords callers pass in.
        val asciiKeyword = keyword.all { it in 'a'..'z' || it in '0'..'9' }
        if (!asciiKeyword) return contains(keyword)

        // A rejected occurrence restarts the search one character later; "bus" in "busy bus" fails
        // at 0 because 'y' follows, then matches at 5.
        var searchStart = 0
        while (true) {
            val index = indexOf(keyword, searchStart)
            if (index < 0) return false
            val previous = getOrNull(index - 1)
            val next = getOrNull(index + keyword.length)
            if (!previous.isAsciiLetterOrDigit() && !next.isAsciiLetterOrDigit()) return true
            searchStart = index + 1
        }
    }

    private fun Char?.isAsciiLetterOrDigit(): Boolean {
        return this != null && (this in 'a'..'z' || this in '0'..'9')
    }

    /**
     * These names are only looked up in decideCategory; if a name is absent, the first category of
     * the type is used instead.
     */
    private fun fallbackCategoryName(type: String): String {
        return when (type) {
            "income" -> "工资"
            "transfer" -> "转账"
            "repayment" -> "还款"
            else -> "其他支出"
        }
    }

    private fun fallbackItemText(text: String, type: String): String {
        // Discount or paid-amount wording, such as 满100减20, gives a generic discount-payment label
        // before the type-based labels are considered.
        return if (Regex("满\\s*\\d+(?:\\.\\d+)?\\s*减\\s*\\d+(?:\\.\\d+)?|优惠|券|折扣|实付|付了").containsMatchIn(text)) {
            "优惠付款"
        } else when (type) {
            "income" -> "未命名收入"
            "transfer" -> "账户转账"
            "repayment" -> "还款"
            else -> "未命名支出"
        }
    }

    /**
     * A tag id is added only when a tag with that exact name exists in the context; distinct
     * removes repeats.
     */
    private fun inferTagIds(text: String): List<String> = buildList {
        addTagIfMatched(text, "家庭", familyKeywords)
        addTagIfMatched(text, "通勤", commuteKeywords)
        addTagIfMatched(text, "待报销", listOf("报销", "待报销"))
    }.distinct()

    private fun MutableList<String>.addTagIfMatched(
        text: String,
        tagName: String,
        keywords: List<String>,
    ) {
        if (hasAny(text, keywords)) {
            QuickAccountingContext.tags.firstOrNull { it.name == tagName }?.let { add(it.id) }
        }
    }

    private fun reviewWarnings(text: String, amountMatch: AmountMatch): List<String> = buildList {
        // Exactly 100000 is not flagged; the check is strictly greater.
        if (amountMatch.amount > 100000) add("金额超过 100000，请确认")
        if (Regex("分期|期数").containsMatchIn(text) && !text.contains("每期")) {
            add("检测到分期语义，请确认是否按每期金额记录")
        }
        // A sign before a digit is flagged only when no explicit income, expense, refund or
        // reversal word explains it.
        if (Regex("[-+]\\s*\\d").containsMatchIn(text) && !Regex("收入|支出|退款|冲销").containsMatchIn(text)) {
            add("检测到正负号但语义不明确")
        }
    }

    private fun extractDate(text: String): DateMatch? {
        val today = LocalDate.now()
        // Matching takes the first entry in list order that occurs anywhere in the text, so "大前天"
        // and "大后天" must stay ahead of "前天" and "后天" or they would be read as −2 and +2.
        val relativeDates = listOf(
            "大前天" to -3,
            "前天" to -2,
            "昨天" to -1,
            "昨日" to -1,
            "今天" to 0,
            "今日" to 0,
            "明天" to 1,
            "明日" to 1,
            "大后天" to 3,
            "后天" to 2,
            "前晚" to -2,
            "昨晚" to -1,
            "今早" to 0,
            "今晚" to 0,
            "明早" to 1,
        )
        val relative = relativeDates.firstOrNull { text.contains(it.first) }
        if (relative != null) {
            // Start and end positions refer to the first occurrence of the matched word.
            val index = text.indexOf(relative.first)
            return DateMatch(
                today.plusDays(relative.second.toLong()).toString(),
                index,
                index + relative.first.length,
                relative.first,
            )
        }
        // Full year-month-day forms are tried before the month-day forms, so a four-digit-year
        // slash date is never split by the later slash pattern.
        Regex("(\\d{4})[-年/](\\d{1,2})[-月/](\\d{1,2})(?:日|号)?").find(text)?.let { match ->
            return dateMatchFromParts(
                match,
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt(),
            )
        }
        // Month-day with 月 takes the current year.
        Regex("(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*(?:日|号)?").find(text)?.let { match ->
            return dateMatchFromParts(
                match,
                today.year,
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
            )
        }
        // Bare m/d takes the current year and is tried last, only when no relative word or other
        // form matched.
        Regex("(\\d{1,2})/(\\d{1,2})").find(text)?.let { match ->
            return dateMatchFromParts(
                match,
                today.year,
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
            )
        }
        // Null means no date word or pattern was found.
        return null
    }

    /**
     * compactExpenseActionItem returns one of these strings only on an exact match.
     */
    private val compactExpenseActionItems = listOf(
        "买菜",
        "买饭",
    )

    /**
     * Minimum for a scored category to be accepted, and for a runner-up to count as a conflict.
     */
    private const val MIN_CATEGORY_SCORE = 20

    /*
     * Turns free-form Chinese entry text into normalized values: dates as ISO strings, times as HH:mm,
     * loose numbers, and money rounded to cents. Time extraction tries a colon pattern first, then a
     * pattern built on the 点 hour marker, and finally a keyword lookup, returning the first that
     * succeeds. Each match records the matched text and its half-open character range in the input.
     * The helpers keep no shared state, so they can be called in any order.
     */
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

    internal data class AmountAnalysis(
        val candidates: List<AmountCandidate>,
        val ignoredNumbers: List<IgnoredNumber>,
        val selected: AmountMatch?,
        val warnings: List<String>
    )

    /*
     * Holds the value types the parser's steps pass around: matches carry a parsed value with start,
     * end and matched text, candidates carry a score and hit count, and decisions pair a chosen
     * category with a confidence score and warnings.
     */
    /**
     * Private, so only code inside QuickEntryParser can build or read it, unlike the internal
     * types, which the whole module can use.
     */
    private data class Score(val reason: String, val score: Int)

    private data class DateMatch(
        val date: String,
        val start: Int,
        val end: Int,
        val text: String
    )

    internal data class AmountMatch(
        val amount: Double,
        val start: Int,
        val end: Int,
        val text: String,
        val priority: Int,
        val reason: String
    )

    internal data class TimeMatch(
        val time: String,
        val start: Int,
        val end: Int,
        val text: String
    )

    internal data class ApproximateTimeKeyword(
        val text: String,
        val time: String
    )

    private data class StructuredFields(
        val category: Category?,
        val item: String?,
        val note: String?,
        val tagIds: List<String>,
        val type: String?
    )

    private data class TransactionKindMatch(
        val kind: String,
        val needsReview: Boolean,
        val type: String,
        val warnings: List<String>
    )

    internal data class CategoryCandidate(
        val category: Category,
        val score: Int,
        val hitCount: Int
    )

    /**
     * Warnings default to an empty list, so a decision created without them carries none.
     */
    internal data class CategoryDecision(
        val category: Category,
        val confidenceScore: Int,
        val warnings: List<String> = emptyList()
    )
}
