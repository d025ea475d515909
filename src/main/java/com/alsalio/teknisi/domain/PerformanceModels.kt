/*
 * Converts org.json performance payloads into domain models, using a default for any missing key
 * so parsing does not throw. The list converter runs each array element through the employee
 * converter, and the empty builders give a zeroed value.
 */
package com.alsalio.teknisi.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * A key that is missing or not numeric becomes 0.
 */
fun JSONObject.toPerformanceOverview(): PerformanceOverview =
    PerformanceOverview(
        totalEmployees = optInt("total_employees", 0),
        presentToday = optInt("present_today", 0),
        absentToday = optInt("absent_today", 0),
        lateToday = optInt("late_today", 0),
        activeTasks = optInt("active_tasks", 0),
        completedTasks = optInt("completed_tasks", 0),
        openTickets = optInt("open_tickets", 0),
        resolvedTickets = optInt("resolved_tickets", 0),
        pendingWorkLogs = optInt("pending_work_logs", 0),
    )

/**
 * Older keys are fallbacks, e.g. no user_id reads id. With submitted_work_log absent,
 * daily_reports of 2 gives true. A blank role_label uses role, then "-".
 */
fun JSONObject.toEmployeePerformance(): EmployeePerformance =
    EmployeePerformance(
        userId = optLong("user_id", optLong("id", 0L)),
        name = optString("name", "Karyawan"),
        role = optString("role"),
        roleLabel = optString("role_label").ifBlank { optString("role", "-") },
        attendanceStatus = optString("attendance_status", "absent"),
        checkInTime = optString("check_in_time"),
        checkOutTime = optString("check_out_time"),
        completedTasks = optInt("completed_tasks", optInt("field_work_done", 0)),
        resolvedTickets = optInt("resolved_tickets", optInt("tickets_resolved", 0)),
        submittedWorkLog = optBoolean("submitted_work_log", optInt("daily_reports", 0) > 0),
        score = optInt("score", 0),
        rank = optInt("rank", 0),
    )

/**
 * A null array yields an empty list.
 */
fun JSONArray?.toEmployeePerformanceList(): List<EmployeePerformance> =
    if (this == null) emptyList() else buildList {
        for (index in 0 until length()) {
            // Non-object elements give null and are skipped by continue.
            add(optJSONObject(index)?.toEmployeePerformance() ?: continue)
        }
    }

/**
 * All nine counts are zero.
 */
fun emptyPerformanceOverview(): PerformanceOverview =
    PerformanceOverview(0, 0, 0, 0, 0, 0, 0, 0, 0)

fun emptyPerformanceControlData(): PerformanceControlData =
    PerformanceControlData(
        overview = emptyPerformanceOverview(),
        employees = emptyList(),
        ranking = emptyList(),
    )
