/*
 * Profile screen destinations, each carrying the title and subtitle text shown for it. Declaration
 * order fixes the order that values() returns.
 */
package com.raldera.quickaccounting.ui

enum class ProfileDestination(val title: String, val subtitle: String) {
    Settings("设置", "复核规则与显示偏好"),
    Budget("预算", "月预算与计划支出"),
    CategoryBudget("分类预算", "按分类设置每月上限"),
    SavingsPlan("存钱计划", "目标、周期与存入进度"),
    Data("数据与更新", "导出账本、检查版本"),
    Account("账号", "资料与登录状态"),
    TotalExpense("累计支出", "支出明细与趋势"),
    TotalIncome("累计收入", "收入明细与趋势")
}
