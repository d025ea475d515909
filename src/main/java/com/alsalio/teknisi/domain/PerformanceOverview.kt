package com.alsalio.teknisi.domain

/** Ringkasan operasional karyawan. */
data class PerformanceOverview(
    val totalEmployees: Int,
    val presentToday: Int,
    val absentToday: Int,
    val lateToday: Int,
    val activeTasks: Int,
    val completedTasks: Int,
    val openTickets: Int,
    val resolvedTickets: Int,
    val pendingWorkLogs: Int,
)
