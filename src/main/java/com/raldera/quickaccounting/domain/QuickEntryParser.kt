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
    private val compactExpenseActionItems = listOf("买菜", "买饭")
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

    /**
     * Catalog aliases are rewrapped as AliasGroup so expense and income lookups share one shape.
     */
    private val categoryAliases: List<AliasGroup> = CategoryKeywordCatalog.expenseAliases.map { AliasGroup(it.names, it.keywords) }

    private val incomeCategoryAliases: List<AliasGroup> = CategoryKeywordCatalog.incomeAliases.map { AliasGroup(it.names, it.keywords) }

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
        val explicitCategory = structuredFields.category != null
            || hasExplicitCategoryMarker(contextScanText)
            || hasAny(contextScanText, sharedCategoryLeadKeywords)
        val fallbackCategory = if (explicitCategory) sharedCategory else null
        // Tags from structured fields take precedence; explicit tags are searched in the whole
        // text only when those are empty.
        val sharedTags = structuredFields.tagIds.ifEmpty { extractExplicitTagIds(normalized) }
        // Splitting uses the raw text, so each segment is normalized again below.
        val segments = splitEntrySegmentGroups(rawText)
        val entries = segments.flatMapIndexed { groupIndex, group ->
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
        val contextWithoutAmount = segmentNormalized

        // The item comes first from a structured field, then from cleaned text around the amount,
        // and finally from a fallback based on the type.
        val item = structuredFields.item?.let { cleanupStructuredText(it) }
            ?: cleanupItem(segmentNormalized, amountMatch)
            ?: fallbackItemText(segmentNormalized, finalType)
        // A fallback item starting with 未命名 is flagged so the user confirms it.
        val structuredAmountWarnings = if (item.startsWith("未命名")) listOf("缺少明确项目内容，请确认") else emptyList()
        // A structured category gets a fixed score of 98; a null from decideCategory drops the
        // segment.
        val categoryDecision = structuredFields.category?.let {
            CategoryDecision(it, 98)
        } ?: decideCategory(
            rawText = contextWithoutAmount,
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
            addAll(structuredAmountWarnings)
            addAll(categoryDecision.warnings)
            addAll(reviewWarnings(contextWithoutAmount, amountMatch))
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
            candidates = amountAnalysis.candidates,
            entry = BookkeepingEntry(
                type = finalType,
                kind = kindMatch.kind,
                amount = roundMoney(amountMatch.amount),
                item = item,
                categoryId = category.id,
                category = category.name,
                date = date?.date ?: sharedDate ?: todayString(),
                time = time?.time ?: sharedTime ?: currentTimeString(),
                account = "",
                note = rawSegment,
                tagIds = tagIds,
                tags = tagNames,
                needsReview = needsReview,
                warnings = warnings,
                confidenceLevel = if (reviewScore >= 80) "high" else if (reviewScore >= 55) "medium" else "low",
                confidenceScore = reviewScore
            ),
            ignoredNumbers = amountAnalysis.ignoredNumbers
        )
    }

}
