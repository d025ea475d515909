/*
 * Unregisters the attendance network callback when its Compose DisposableEffect is disposed.
 */
package com.alsalio.teknisi.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

internal class ConnectivityCallbackDisposable(
    private val connectivityManager: ConnectivityManager,
    private val networkCallback: AttendanceNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from unregistering is swallowed, so disposal never throws.
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }
}
