/*
 * Outcome of syncQueue: a user-facing message and the session's remaining queue.
 */
package com.alsalio.teknisi.data

import com.alsalio.teknisi.domain.AttendanceQueueItem

data class AttendanceSyncResult(
    val message: String,
    val queueItems: List<AttendanceQueueItem>,
)
