package com.alsalio.teknisi.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class MapPointJavascriptBridge(
    private val onPointChanged: (latitude: Double, longitude: Double) -> Unit,
) {
    // Invoked from the WebView's JavaScript thread; forwards to the main thread.
    @JavascriptInterface
    fun onPointChanged(latitude: Double, longitude: Double) {
        // Posting keeps state writes off the JavaScript thread.
        Handler(Looper.getMainLooper()).post {
            onPointChanged.invoke(latitude, longitude)
        }
    }
}
