/*
 * Checks for a newer release, downloads it when one exists, waits for the download to finish, and
 * reports each stage through showMessage while keeping isChecking true until it ends.
 */
package com.raldera.quickaccounting.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.raldera.quickaccounting.BuildConfig

internal suspend fun checkForUpdate(
    isChecking: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    context: Context,
) {
    try {
        isChecking.value = true
        val latest = fetchLatestUpdate()
        // A version code no higher than this build's counts as current, so no download starts.
        if (latest.versionCode <= BuildConfig.VERSION_CODE) {
            isChecking.value = false
            showMessage("已是最新版")
        } else {
            val downloadId = enqueueUpdateDownload(context, latest)
            showMessage("发现新版本，已开始下载")
            waitForUpdateDownload(context, downloadId)
            isChecking.value = false
            showMessage("下载完成，请在通知栏安装")
        }
    } catch (e: Throwable) {
        // Any failure, including one during the download, clears the checking flag and shows the
        // error.
        isChecking.value = false
        showMessage(e.message ?: "检查更新失败")
    }
}
