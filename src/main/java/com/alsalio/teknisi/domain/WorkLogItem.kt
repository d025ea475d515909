package com.alsalio.teknisi.domain

/** Catatan kegiatan di dalam laporan kerja. */
data class WorkLogItem(
    val id: Long,
    val title: String,
    val description: String,
    val status: String,
    val sourceType: String,
)
