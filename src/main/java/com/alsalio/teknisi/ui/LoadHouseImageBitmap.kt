/*
 * Fetches a remote image and decodes it into a bitmap, giving null if opening, reading or decoding
 * fails.
 */
package com.alsalio.teknisi.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal fun loadHouseImageBitmap(remoteUrl: String): Bitmap? {
    return runCatching {
        URL(remoteUrl).openStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
