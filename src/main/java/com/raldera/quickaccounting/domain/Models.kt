/*
 * Supplies default quick inputs and quick templates, cleans user-edited lists of both, and formats
 * today's date and the current time in one fixed zone.
 */
package com.raldera.quickaccounting.domain

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * Both date and time helpers read this zone, so their results do not follow the device's zone
 * setting.
 */
internal val appZoneId: ZoneId = ZoneId.of("Asia/Shanghai")

fun defaultAssistantQuickInputs(): List<String> = listOf(
    "今天花了多少",
    "这个月餐饮花了多少",
    "早餐 20"
)

fun defaultQuickTemplates(): List<QuickTemplateItem> = listOf(
    QuickTemplateItem("template_lunch", "午餐", 25.0, "餐饮"),
    QuickTemplateItem("template_dinner", "晚餐", 35.0, "餐饮"),
    QuickTemplateItem("template_commute", "通勤", 8.0, "交通"),
    QuickTemplateItem("template_coffee", "咖啡", 18.0, "饮料"),
    QuickTemplateItem("template_market", "超市", 50.0, "购物"),
    QuickTemplateItem("template_breakfast", "早餐", 12.0, "餐饮")
)

/**
 * Blank ids are filled before distinctBy, so each one gets a fresh UUID and never collides with
 * another. Negative amounts become 0.0 and the filter then drops them. For example, label "  午餐  "
 * becomes "午餐", and amount -5.0 becomes 0.0, so that item is removed. Only the first item per id
 * and the first 24 items survive.
 */
fun normalizeQuickTemplates(templates: List<QuickTemplateItem>): List<QuickTemplateItem> {
    return templates
        .map { item ->
            item.copy(
                id = item.id.ifBlank { "template-${UUID.randomUUID()}" },
                label = item.label.trim().take(20),
                amount = item.amount.coerceAtLeast(0.0),
                category = item.category.trim().take(20)
            )
        }
        .filter { it.label.isNotBlank() && it.amount > 0.0 && it.category.isNotBlank() }
        .distinctBy { it.id }
        .take(24)
}

/**
 * Duplicates are removed after the cut to 40 characters, so two inputs that share their first 40
 * characters leave one.
 */
fun normalizeAssistantQuickInputs(inputs: List<String>): List<String> {
    return inputs
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .map { it.take(40) }
        .distinct()
        .take(24)
}

/**
 * Yields yyyy-MM-dd text from LocalDate.toString.
 */
fun todayString(): String = LocalDate.now(appZoneId).toString()

/**
 * Zero-pads to HH:mm and drops seconds, so 9:05 becomes "09:05".
 */
fun currentTimeString(): String {
    val now = LocalTime.now(appZoneId)
    return now.hour.toString().padStart(2, '0') + ":" + now.minute.toString().padStart(2, '0')
}
