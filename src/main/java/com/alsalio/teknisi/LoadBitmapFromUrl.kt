package com.alsalio.teknisi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

private suspend fun loadBitmapFromUrl(imageUrl: String): Bitmap? =
    runCatching {
        // Download and decode the image; any failure yields null.
        // use closes the stream even when decoding throws. Undecodable data also gives null.
        URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
