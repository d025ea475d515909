/*
 * Session reactions that mobileAuthorizationReaction assigns to HTTP status codes.
 */
package com.alsalio.teknisi.data

enum class MobileAuthorizationReaction {
    None,
    ClearSession,
    RefreshCapabilities,
}
