/*
 * Turns free-form Chinese bookkeeping text into entry details: a category, tag ids, a date, a
 * fallback item label and review warnings. Category choice is the core path: decideCategory takes
 * the categories of the wanted type from QuickAccountingContext, scores each through
 * scoreCategoryCandidate, which uses hasKeywordHit and scoreKeywordHit, then ranks them and turns
 * the top score into a confidence. The fallbacks apply when nothing scores high enough. Categories
 * and tags are read from QuickAccountingContext on every call, so results follow whatever that
 * shared context holds at the time.
 */
package com.raldera.quickaccounting.domain

import java.time.LocalDate

internal object QuickEntryParser {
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
                .thenByDescending { it.matchedKeywordCount }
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
        aliases: List<AliasGroup>,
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

    private fun reviewWarnings(text: String, amount: AmountMatch): List<String> = buildList {
        // Exactly 100000 is not flagged; the check is strictly greater.
        if (amount.amount > 100000) add("金额超过 100000，请确认")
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

    private val categoryAliases: List<AliasGroup>

    private val incomeCategoryAliases: List<AliasGroup>

    private val familyKeywords: List<String>

    private val commuteKeywords: List<String>

    /**
     * Minimum for a scored category to be accepted, and for a runner-up to count as a conflict.
     */
    private const val MIN_CATEGORY_SCORE = 20
}
