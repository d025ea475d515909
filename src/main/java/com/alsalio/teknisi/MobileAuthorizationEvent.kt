/*
 * Pairs each authorization outcome with a user-facing message and a fixed MobileSessionEvent, so
 * the screen reads one field to choose its reaction; only PermissionRefreshed also carries the
 * fresh bootstrap that NativeHomeScreen applies.
 */
package com.alsalio.teknisi

import com.alsalio.teknisi.data.MobileSessionEvent

/**
 * What the activity reports to the screen after a 401/419, a 403 or a resume refresh; the screen
 * applies sessionEvent through reduceMobileSessionEvent.
 */
sealed class MobileAuthorizationEvent(val message: String, val sessionEvent: MobileSessionEvent) {
    class SessionExpired(message: String) :
        MobileAuthorizationEvent(message, MobileSessionEvent.SessionExpired)

    class PermissionRefreshed(message: String, val bootstrap: NativeBootstrap) :
        MobileAuthorizationEvent(message, MobileSessionEvent.PermissionRefreshed)

    class PermissionRefreshFailed(message: String) :
        MobileAuthorizationEvent(message, MobileSessionEvent.PermissionRefreshFailed)
}
