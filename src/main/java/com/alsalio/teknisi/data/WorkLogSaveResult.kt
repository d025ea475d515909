/*
 * Outcome of a save or submit: the log to show, whether it was queued, and a message.
 */
package com.alsalio.teknisi.data

import com.alsalio.teknisi.domain.WorkLog

data class WorkLogSaveResult(
    val workLog: WorkLog,
    val queued: Boolean,
    val message: String
)
