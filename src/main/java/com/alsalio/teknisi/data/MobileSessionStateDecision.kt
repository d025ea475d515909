/*
 * Flags that say how the app should react to a session event.
 */
package com.alsalio.teknisi.data

data class MobileSessionStateDecision(
    val clearSensitiveState: Boolean,
    val returnHome: Boolean,
    val returnLogin: Boolean,
    val refreshBootstrap: Boolean,
    val reevaluateQueue: Boolean,
)
