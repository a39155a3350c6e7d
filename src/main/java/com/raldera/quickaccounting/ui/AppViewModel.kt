package com.raldera.quickaccounting.ui

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

private const val AVATAR_MAX_BYTES = 10 * 1024 * 1024
private val AVATAR_SUPPORTED_TYPES = setOf("image/png", "image/jpeg", "")

internal fun Context.readAvatarBytes(uri: Uri): ByteArray {
    return contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?.also {
            check(it.isNotEmpty()) { "头像数据为空" }
            check(it.size <= AVATAR_MAX_BYTES) { "头像不能超过 10MB" }
        } ?: error("无法读取头像")
}

internal fun Context.avatarContentType(uri: Uri): String {
    val resolved = contentResolver.getType(uri).orEmpty().lowercase()
    val type = when {
        resolved == "image/jpg" -> "image/jpeg"
        // No type from the resolver: fall back to the file extension in the URI
        resolved.isBlank() -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase()
        ).orEmpty().lowercase()
        else -> resolved
    }
    check(type in AVATAR_SUPPORTED_TYPES) { "头像仅支持 PNG、JPG 或 WebP" }
    return type
}
