/*
 * The steps of the update check: read the newest version from the API server, hand its file to the
 * system DownloadManager, and wait until that download ends.
 */
package com.raldera.quickaccounting.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.raldera.quickaccounting.data.ApiClient
import kotlinx.coroutines.delay

internal suspend fun fetchLatestUpdate(): AppUpdateInfo {
    val json = ApiClient(AppViewModel.apiBaseUrl).latestAppVersion()
    return AppUpdateInfo(
        versionCode = json.optInt("versionCode", 0),
        versionName = json.optString("versionName"),
        apkUrl = resolveUserAvatarUrl(json.optString("apkUrl")),
    )
}

internal fun enqueueUpdateDownload(context: Context, latest: AppUpdateInfo): Long {
    check(latest.apkUrl.isNotBlank()) { "更新地址为空" }
    val manager = context.getSystemService(DownloadManager::class.java) ?: error("无法使用下载管理器")
    val request = DownloadManager.Request(Uri.parse(latest.apkUrl))
        .setTitle("Quick Accounting ${latest.versionName}")
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            "quickaccounting-${latest.versionName}.apk",
        )
    return manager.enqueue(request)
}

/** Polls the download every half second; a failed or vanished download throws. */
internal suspend fun waitForUpdateDownload(context: Context, downloadId: Long) {
    val manager = context.getSystemService(DownloadManager::class.java) ?: error("无法使用下载管理器")
    while (true) {
        val status = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            } else {
                null
            }
        } ?: error("下载已取消")
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> return
            DownloadManager.STATUS_FAILED -> error("下载失败")
        }
        delay(500)
    }
}
