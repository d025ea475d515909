@file:JvmName("AttendanceRepositoryKt")

package com.alsalio.teknisi.data

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Uses the same JPEG quality 82 as queued photos. NO_WRAP keeps the base64 on one line for the
 * data URL.
 */
fun Bitmap.toJpegDataUrl(): String {
    val output = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 82, output)
    return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}
