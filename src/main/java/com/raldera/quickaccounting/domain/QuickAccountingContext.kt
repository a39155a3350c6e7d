/*
 * A singleton holds the built-in catalogue of bill categories and bill tags as two read-only
 * lists, each built once on first access. Nothing here changes at run time, so every reader sees
 * the same entries in the same order.
 */
package com.raldera.quickaccounting.domain

object QuickAccountingContext {
    /**
     * Each entry is an id, a display name and a kind, and the kinds used are expense, income,
     * repayment and transfer. Expense entries come first, with the other-expense entry last among
     * them. All ids are distinct and start with cat_.
     */
    val categories = listOf(
        Category("cat_food", "餐饮", "expense"),
        Category("cat_daily", "日用品", "expense"),
        Category("cat_transport", "交通", "expense"),
        Category("cat_fruit", "水果", "expense"),
        Category("cat_snack", "零食", "expense"),
        Category("cat_mobile", "话费", "expense"),
        Category("cat_internet", "网费", "expense"),
        Category("cat_utility", "水电", "expense"),
        Category("cat_drink", "饮料", "expense"),
        Category("cat_rent", "房租", "expense"),
        Category("cat_shopping", "购物", "expense"),
        Category("cat_beauty", "护肤美妆", "expense"),
        Category("cat_clothing", "服饰", "expense"),
        Category("cat_sports", "运动", "expense"),
        Category("cat_entertainment", "娱乐", "expense"),
        Category("cat_pet", "宠物", "expense"),
        Category("cat_study", "学习", "expense"),
        Category("cat_ai", "AI", "expense"),
        Category("cat_digital", "数码", "expense"),
        Category("cat_medical", "医疗", "expense"),
        Category("cat_gift", "礼物", "expense"),
        Category("cat_alcohol", "酒水", "expense"),
        Category("cat_tobacco", "烟", "expense"),
        Category("cat_cash_gift", "礼金", "expense"),
        Category("cat_travel", "旅行", "expense"),
        Category("cat_other_expense", "其他支出", "expense"),
        Category("cat_salary", "工资", "income"),
        Category("cat_bonus", "奖金", "income"),
        Category("cat_invest_income", "理财收益", "income"),
        Category("cat_part_time", "兼职", "income"),
        Category("cat_repayment", "还款", "repayment"),
        Category("cat_transfer", "转账", "transfer")
    )

    /**
     * Tags are pairs of an id and a display name, with no kind. All ids are distinct and start
     * with tag_.
     */
    val tags = listOf(
        BillTag("tag_essential", "必要"),
        BillTag("tag_nonessential", "非必要"),
        BillTag("tag_family", "家庭"),
        BillTag("tag_commute", "通勤"),
        BillTag("tag_fixed", "固定支出"),
        BillTag("tag_planned", "计划支出"),
        BillTag("tag_reimburse", "待报销")
    )
}
