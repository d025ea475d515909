/*
 * The possible outcomes when checking whether a queued offline action may run.
 */
package com.alsalio.teknisi.data

enum class OfflineActionAuthorization {
    Allowed,
    BlockedPermission,
    IdentityMismatch,
    BootstrapRequired,
}
