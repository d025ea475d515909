/*
 * Session lifecycle events: expiry, permission refresh results, identity change, and foreground
 * refresh.
 */
package com.alsalio.teknisi.data

enum class MobileSessionEvent {
    SessionExpired,
    PermissionRefreshed,
    PermissionRefreshFailed,
    IdentityChanged,
    ForegroundRefresh,
}
