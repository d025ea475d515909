/*
 * Holds one employee's attendance times, work counts and score; rank is 0 unless a caller supplies
 * it.
 */
package com.alsalio.teknisi.domain

data class EmployeePerformance(
    val userId: Long,
    val name: String,
    val role: String,
    val roleLabel: String,
    val attendanceStatus: String,
    val checkInTime: String,
    val checkOutTime: String,
    val completedTasks: Int,
    val resolvedTickets: Int,
    val submittedWorkLog: Boolean,
    val score: Int,
    val rank: Int = 0
)
