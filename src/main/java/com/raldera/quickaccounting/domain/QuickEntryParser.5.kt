/*
 * Turns free-form Chinese bookkeeping text into structured pieces: income or expense type, an
 * explicit category, an item name, notes and tag ids. Labeled "name: value" fields are all read
 * through readFieldValue, where each value runs until the next recognised label or the end of the
 * text. Category and tag lookups match against QuickAccountingContext.categories and tags, so
 * results depend on what that context holds at call time. cleanupItem takes the raw text and a
 * located amount span, then strips markers, noise words, dates, times, units and counts in a fixed
 * order to leave an item name.
 */
package com.raldera.quickaccounting.domain

object QuickEntryParser {

    private val incomeNoiseWords = listOf("到账", "收入", "收款", "入账")
    private val typeNoiseWords = listOf("支出", "收入", "记账", "一笔", "账单")
    private val explicitExpenseKeywords = listOf("支出", "花了", "花掉", "消费", "支付", "付款", "付了", "买了", "买")
    private val mealItemKeywords = listOf("早餐", "早饭", "午餐", "午饭", "中饭", "晚餐", "晚饭", "夜宵", "宵夜")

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
            explicitCategory = explicitCategory,
            item = item,
            notes = notes,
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
        val namePattern = fieldPattern(names)
        val structuredPattern = fieldPattern(structuredFieldNames)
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

}
