package com.alsalio.teknisi.ui

/**
 * Result of registrationQueueAuthorization: allowed, newly blocked by permissions, or already
 * blocked.
 */
enum class RegistrationQueueAuthorization {
    Allowed,
    BlockedPermission,
    AlreadyBlocked,
}
