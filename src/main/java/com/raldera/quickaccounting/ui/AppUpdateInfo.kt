/*
 * Describes an app release by numeric version code, display version name and APK URL.
 */
package com.raldera.quickaccounting.ui

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
