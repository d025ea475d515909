/*
 * Outcome of one sync pass: message, sent count, remaining count.
 */
package com.alsalio.teknisi.data

data class OfflineQueueSyncResult(
    val message: String,
    val sentCount: Int,
    val pendingCount: Int
)
