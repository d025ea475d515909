/*
 * Maps each session event to a fixed decision about what the app should reset or reload. The
 * function keeps no state, so the same event always gives the same flags. Callers act on the
 * returned flags.
 */
package com.alsalio.teknisi.data

/**
 * Among the branches here, only SessionExpired sends the user to login. Only ForegroundRefresh
 * keeps sensitive state and stays on the current screen.
 */
fun reduceMobileSessionEvent(event: MobileSessionEvent): MobileSessionStateDecision =
    when (event) {
        MobileSessionEvent.SessionExpired ->
            MobileSessionStateDecision(
                clearSensitiveState = true,
                returnHome = true,
                returnLogin = true,
                refreshBootstrap = false,
                reevaluateQueue = false,
            )
        MobileSessionEvent.PermissionRefreshed ->
            MobileSessionStateDecision(
                clearSensitiveState = true,
                returnHome = true,
                returnLogin = false,
                refreshBootstrap = false,
                reevaluateQueue = true,
            )
        // A failed permission refresh reloads bootstrap instead of re-evaluating the queue. The
        // capabilities are unknown at that point, so queued actions are not rechecked yet.
        MobileSessionEvent.PermissionRefreshFailed ->
            MobileSessionStateDecision(
                clearSensitiveState = true,
                returnHome = true,
                returnLogin = false,
                refreshBootstrap = true,
                reevaluateQueue = false,
            )
        // An identity change sets every flag except returnLogin, so stale data from the previous
        // identity is cleared and everything is reloaded.
        MobileSessionEvent.IdentityChanged ->
            MobileSessionStateDecision(
                clearSensitiveState = true,
                returnHome = true,
                returnLogin = false,
                refreshBootstrap = true,
                reevaluateQueue = true,
            )
        MobileSessionEvent.ForegroundRefresh ->
            MobileSessionStateDecision(
                clearSensitiveState = false,
                returnHome = false,
                returnLogin = false,
                refreshBootstrap = true,
                reevaluateQueue = true,
            )
    }
