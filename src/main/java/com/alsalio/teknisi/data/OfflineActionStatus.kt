/*
 * Status strings stored under a queue item's status key.
 */
package com.alsalio.teknisi.data

object OfflineActionStatus {
    const val Pending = "pending"
    const val BlockedPermission = "blocked_permission"
}
