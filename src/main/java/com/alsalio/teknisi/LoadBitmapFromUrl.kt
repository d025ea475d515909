package com.alsalio.teknisi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import java.net.URL

private suspend fun loadBitmapFromUrl(imageUrl: String): Bitmap? =
	runCatching {
		// Download and decode the image; any failure yields null.
		val stream: InputStream = URL(imageUrl).openStream()
		// use closes the stream even when decoding throws. Undecodable data also gives null.
		stream.use { BitmapFactory.decodeStream(it) }
	}.getOrNull()
