/*
 * Holds three fixed pieces of calendar UI as single composable values, so each recomposition gets
 * the same lambda instances. None of them captures outside state, but their colours come from the
 * theme, so they must be invoked inside a composition.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raldera.quickaccounting.ui.theme.Primary

// Shared, capture-free composable contents used by the calendar screen.
internal object ComposableSingletonsCalendarScreenKt {
  /**
   * Its RowScope receiver limits it to row-scoped slots; it draws 今 in the surface-contrast
   * colour.
   */
  internal val lambda_953113713: @Composable RowScope.() -> Unit = {
      Text(
      text = "今", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight =
      FontWeight.ExtraBold)
  }

  internal val lambda_711258064: @Composable () -> Unit = {
      Icon(
      imageVector =
      Icons.AutoMirrored.Rounded.ReceiptLong, contentDescription = "快速记一笔", modifier =
      Modifier.size(20.dp), tint = Primary)
  }

  /**
   * Both icons here share the 20 dp size and the Primary tint.
   */
  internal val lambda_240149465: @Composable () -> Unit = {
      Icon(
      imageVector = Icons.Rounded.MoreVert, contentDescription = "回到今天", modifier =
      Modifier.size(20.dp), tint = Primary)
  }
}
