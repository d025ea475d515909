/*
 * Ends NativeHomeScreen's DisposableEffect by handing null to the same callback that registered
 * the listener, replacing that listener with null.
 */
package com.alsalio.teknisi

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or restarts.
 */
class HomeScreenDisposable(
    private val onRegisterAuthorizationListener: (((MobileAuthorizationEvent) -> Unit)?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregister the authorization listener.
        onRegisterAuthorizationListener(null)
    }
}
