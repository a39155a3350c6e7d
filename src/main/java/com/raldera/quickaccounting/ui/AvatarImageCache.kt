package com.raldera.quickaccounting.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.raldera.quickaccounting.domain.User

import java.io.File
import java.net.URL

private const val AVATAR_CACHE_DIR = "avatar-cache"

// Relative avatar paths are resolved against the API base URL
fun resolveUserAvatarUrl(avatarUrl: String): String {
    val rawUrl = avatarUrl.trim()
    if (rawUrl.isBlank()) return ""
    if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) return rawUrl
    val base = AppViewModel.apiBaseUrl.trimEnd('/')
    val apiUrl = runCatching { URL(base) }.getOrNull() ?: return ""
    val origin = "${apiUrl.protocol}://${apiUrl.host}" + if (apiUrl.port > 0) ":${apiUrl.port}" else ""
    val basePath = apiUrl.path.trimEnd('/')
    return when {
        rawUrl.startsWith("/") && basePath.isNotBlank() && rawUrl != basePath && !rawUrl.startsWith("$basePath/") ->
            "$origin$basePath$rawUrl"
        rawUrl.startsWith("/") -> "$origin$rawUrl"
        else -> "$base/$rawUrl"
    }
}

fun loadCachedUserAvatar(context: Context, user: User): Bitmap? {
    if (user.avatarUrl.isBlank()) return null

    val resolvedUrl = resolveUserAvatarUrl(user.avatarUrl)
    AvatarImageMemoryCache.get(resolvedUrl)?.let { return it }
    AvatarImageMemoryCache.getForUser(user.id)?.let { return it }

    val file = avatarCacheFile(context, user.id) ?: return null
    if (!file.isFile) return null
    return BitmapFactory.decodeFile(file.absolutePath)?.also {
        if (resolvedUrl.isNotBlank()) AvatarImageMemoryCache.put(resolvedUrl, it)
        AvatarImageMemoryCache.putForUser(user.id, it)
    }
}

fun cacheUserAvatar(context: Context, user: User, bytes: ByteArray) {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
    cacheUserAvatar(user, bitmap)
    val file = avatarCacheFile(context, user.id)
    if (file != null) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
    }
}

fun cacheUserAvatar(user: User, bitmap: Bitmap) {
    val resolvedUrl = resolveUserAvatarUrl(user.avatarUrl)
    if (resolvedUrl.isNotBlank()) AvatarImageMemoryCache.put(resolvedUrl, bitmap)
    AvatarImageMemoryCache.putForUser(user.id, bitmap)
}

private fun avatarCacheFile(context: Context, userId: String): File? {
    if (userId.isBlank()) return null
    return File(File(context.applicationContext.cacheDir, AVATAR_CACHE_DIR), "$userId.avatar")
}
