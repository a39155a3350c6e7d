/*
 * Keeps the stats screen's previous and next period arrows and a close label as single reusable
 * composable values, so every composition receives the same instances. The icons set no tint, so
 * they take the content colour that the surrounding component supplies.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, capture-free composable contents used by the stats screen.
internal object ComposableSingletonsStatsScreenKt {
  internal val lambda_122822702: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Rounded.ChevronLeft, contentDescription = "上一期", modifier =
      Modifier.size(20.dp))
  }

  internal val lambda_1672654135: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Rounded.ChevronRight, contentDescription = "下一期", modifier =
      Modifier.size(20.dp))
  }

  /**
   * Its RowScope receiver fits it to row-scoped slots only; the label 关闭 is drawn in bold.
   */
  internal val lambda_818805093: @Composable RowScope.() -> Unit = {
      Text(text = "关闭", fontWeight = FontWeight.Bold)
  }
}
