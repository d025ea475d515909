/*
 * Holds one daily work log with its items and derives from its status whether it can be submitted.
 */
package com.alsalio.teknisi.domain

/** Laporan kerja harian seorang karyawan. */
data class WorkLog(
    val id: Long,
    val workDate: String,
    val status: String,
    val statusLabel: String,
    val summary: String,
    val obstacle: String,
    val result: String,
    val nextPlan: String,
    val items: List<WorkLogItem>,
) {
    /**
     * True only for exactly "draft" or "revision".
     */
    val canSubmit: Boolean
        get() = status in setOf("draft", "revision")
}
