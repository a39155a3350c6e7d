/*
 * Holds fixed pieces of Compose UI content as stored lambdas: plain text labels, icon-and-label
 * rows and lone icons, all worded in Chinese. Each is a val in a nested object, so it is built
 * once when that object is first accessed, and the same instance is returned on every later read.
 * No lambda captures or shares state. Lambdas with a RowScope receiver can only be invoked inside
 * a row scope, where their children sit side by side; the rest can be placed anywhere.
 */
package com.raldera.quickaccounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
