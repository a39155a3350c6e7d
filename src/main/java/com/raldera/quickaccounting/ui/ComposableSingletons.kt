/*
 * Keeps each composable lambda in a field of one object, so every lambda is built once and the
 * same instance is passed wherever it is used. The RowScope lambdas fill Row-based slots such as
 * button content, the LazyItemScope one is a lazy-list item, and the plain ones fill unscoped
 * slots such as dialog titles, dialog text and icons. None of them takes parameters, so the output
 * depends only on the fixed strings and the current theme.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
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

/*
 * Holds fixed pieces of Compose UI content as stored lambdas: plain text labels, icon-and-label
 * rows and lone icons, all worded in Chinese. Each is a val in a nested object, so it is built
 * once when that object is first accessed, and the same instance is returned on every later read.
 * No lambda captures or shares state. Lambdas with a RowScope receiver can only be invoked inside
 * a row scope, where their children sit side by side; the rest can be placed anywhere.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
  internal object ProfileScreenKt {
    /**
     * Shows the sample text "e.g.: this week's dining".
     */
    internal val `lambda$542751352`: @Composable () -> Unit =
        {
          Text("例如：本周餐饮")
        }
    /**
     * The icon is 17.dp and a 4.dp Spacer follows it, so the bold "Add" label sits just to its
     * right. Its contentDescription is null because the visible text already names the action for
     * accessibility.
     */
    internal val `lambda$1265364769`: @Composable RowScope.() -> Unit =
        {
          Icon(
              Icons.Rounded.Add,
              contentDescription = null,
              modifier = Modifier.size(17.dp),
          )
          Spacer(Modifier.width(4.dp))
          Text("添加", fontWeight = FontWeight.Bold)
        }
    /**
     * Unlike the RowScope lambdas, this one builds its own Row. It has 14.dp side padding, and
     * spacedBy(7.dp) puts the gap between the icon and "Add plan" instead of a Spacer.
     */
    internal val `lambda$_508879961`: @Composable () -> Unit =
        {
          Row(
              modifier = Modifier.padding(horizontal = 14.dp),
              horizontalArrangement = Arrangement.spacedBy(7.dp),
              verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(19.dp))
            Text("添加计划", fontWeight = FontWeight.Bold)
          }
        }
    /**
     * This and the following unstyled labels read amount, name, target, per-period amount and
     * number of periods.
     */
    internal val `lambda$_622817013`: @Composable () -> Unit =
        {
          Text("金额")
        }
    internal val `lambda$_668484127`: @Composable RowScope.() -> Unit =
        {
          Text("存入", fontWeight = FontWeight.Bold)
        }
    internal val `lambda$_1958802234`: @Composable () -> Unit =
        {
          Text("名称")
        }
    internal val `lambda$_859434838`: @Composable () -> Unit =
        {
          Text("目标")
        }
    internal val `lambda$2095333473`: @Composable () -> Unit =
        {
          Text("周期金额")
        }
    internal val `lambda$949392573`: @Composable () -> Unit =
        {
          Text("周期数")
        }
    /**
     * The save-settings, export-ledger and log-out rows share one pattern: an icon, an 8.dp
     * Spacer, then a bold label.
     */
    internal val `lambda$1103536156`: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Rounded.Edit, contentDescription = null)
          Spacer(Modifier.width(8.dp))
          Text("保存设置", fontWeight = FontWeight.Bold)
        }
    /**
     * This icon has no label next to it, so "Close" is the only text a screen reader gets for it.
     */
    internal val `lambda$_434345648`: @Composable () -> Unit =
        {
          Icon(Icons.Rounded.Close, contentDescription = "关闭")
        }
    internal val `lambda$_287586067`: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Rounded.Download, contentDescription = null)
          Spacer(Modifier.width(8.dp))
          Text("导出账本", fontWeight = FontWeight.Bold)
        }
    internal val `lambda$90577939`: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = null)
          Spacer(Modifier.width(8.dp))
          Text("退出登录", fontWeight = FontWeight.Bold)
        }
    /**
     * The back chevron is enlarged to 23.dp. Like the close icon, it has a description because no
     * text accompanies it.
     */
    internal val `lambda$_80702368`: @Composable () -> Unit =
        {
          Icon(Icons.Rounded.ChevronLeft, contentDescription = "返回", modifier = Modifier.size(23.dp))
        }
  }
}
