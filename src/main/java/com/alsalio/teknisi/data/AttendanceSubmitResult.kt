/*
 * Outcome of submit: queued marks an offline save, and queueItems is the session's queue
 * afterwards.
 */
package com.alsalio.teknisi.data

import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.AttendanceRecord

data class AttendanceSubmitResult(
    val success: Boolean,
    val queued: Boolean,
    val message: String,
    val record: AttendanceRecord?,
    val queueItems: List<AttendanceQueueItem>,
)
