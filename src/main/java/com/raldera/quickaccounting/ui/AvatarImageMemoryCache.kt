package com.raldera.quickaccounting.ui

import android.graphics.Bitmap

import java.util.concurrent.ConcurrentHashMap

object AvatarImageMemoryCache {
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()
    private val userBitmaps = ConcurrentHashMap<String, Bitmap>()

    fun get(url: String): Bitmap? = bitmaps[url]

    fun put(url: String, bitmap: Bitmap) {
        bitmaps[url] = bitmap
    }

    fun getForUser(userId: String): Bitmap? = userBitmaps[userId.ifBlank { return null }]

    fun putForUser(userId: String, bitmap: Bitmap) {
        if (userId.isNotBlank()) userBitmaps[userId] = bitmap
    }
}
