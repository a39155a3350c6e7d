/*
 * Keeps each composable lambda in a field of one object, so every lambda is built once and the
 * same instance is passed wherever it is used. The RowScope lambdas fill Row-based slots such as
 * button content, the LazyItemScope one is a lazy-list item, and the plain ones fill unscoped
 * slots such as dialog titles, dialog text and icons. None of them takes parameters, so the output
 * depends only on the fixed strings and the current theme.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by AccountingChatScreen.
internal object `ComposableSingletons$AccountingChatScreenKt` {
  /**
   * Emits a 1 dp tall spacer as a list item, adding exactly 1 dp of vertical space.
   */
  internal val `lambda$_1447323262`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(1.dp))
  }

  internal val `lambda$1737877421`: @Composable RowScope.() -> Unit = {
    Text("\u6e05\u7a7a")
  }

  internal val `lambda$_1047989397`: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }

  internal val `lambda$359568454`: @Composable () -> Unit = {
    Text("\u6e05\u7a7a\u804a\u5929\u8bb0\u5f55\uff1f")
  }

  internal val `lambda$_1033364955`: @Composable () -> Unit = {
    Text("\u6e05\u7a7a\u540e\uff0c\u672c\u5730\u4fdd\u5b58\u7684\u52a9\u624b\u804a\u5929\u8bb0\u5f55\u4f1a\u88ab\u91cd\u7f6e\u3002\u5df2\u7ecf\u8bb0\u5165\u8d26\u672c\u7684\u8d26\u5355\u4e0d\u4f1a\u53d7\u5f71\u54cd\u3002")
  }

  /**
   * The tint is read from MaterialTheme when this runs, so the icon follows the current color
   * scheme rather than one fixed color.
   */
  internal val `lambda$_698263512`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ChevronLeft,
      contentDescription = "\u8fd4\u56de",
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  internal val `lambda$_1084679663`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = "\u65b0\u5efa\u4f1a\u8bdd",
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  internal val `lambda$_1836228816`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Menu,
      contentDescription = "\u4f1a\u8bdd\u5217\u8868",
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  /**
   * Lays out a 17 dp icon, a 4 dp gap and the label in a row, so the text starts 21 dp from the
   * start of the content. The icon has a null contentDescription, so accessibility services skip
   * it and rely on the text.
   */
  internal val `lambda$_1961189555`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = null,
      modifier = Modifier.size(17.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("\u65b0\u5efa")
  }

  /**
   * Same literal as the field above it, but a separate instance.
   */
  internal val `lambda$_1022095390`: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }

  internal val `lambda$_2053556607`: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
  }

  internal val `lambda$92065987`: @Composable RowScope.() -> Unit = {
    Text("\u786e\u8ba4\u4fee\u6539")
  }

  /**
   * Unscoped text slot.
   */
  internal val `lambda$_285899235`: @Composable () -> Unit = {
    Text("\u590d\u5236")
  }

  internal val `lambda$_734832314`: @Composable () -> Unit = {
    Text("\u5220\u9664")
  }
}
