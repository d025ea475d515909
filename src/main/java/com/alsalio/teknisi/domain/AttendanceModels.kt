/*
 * Turns server JSON into attendance records and bootstrap data, and supplies helpers for
 * timestamps and mode labels. toAttendanceBootstrap reads the data object, builds the optional
 * work location, and passes each record object to toAttendanceRecord, with arrays going through
 * toAttendanceRecords.
 */
package com.alsalio.teknisi.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats the current device time with its zone offset, such as "+07:00", or "Z" when the offset
 * is zero.
 */
fun mobileIsoTimestampNow(): String = SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    Locale.US,
).format(Date())

fun JSONObject.toAttendanceRecord(): AttendanceRecord {
    return AttendanceRecord(
        label = optString("attendance_label", "Presensi"),
        recordedAt = optString("server_recorded_label", "-"),
        location = String.format("%.7f, %.7f", optDouble("latitude"), optDouble("longitude")),
        selfieUrl = optString("selfie_url").takeIf { it.isNotBlank() },
        attendanceType = optString("attendance_type"),
        attendanceMode = optString("attendance_mode").takeIf { it.isNotBlank() },
        attendanceModeLabel = optString("attendance_mode_label").takeIf { it.isNotBlank() },
        accuracyMeters = if (has("location_accuracy_m") && !isNull("location_accuracy_m")) {
            optDouble("location_accuracy_m").toFloat()
        } else {
            null
        },
        provider = optString("location_provider").takeIf { it.isNotBlank() },
        distanceFromWorkLocationMeters = if (has("distance_from_work_location_m") && !isNull("distance_from_work_location_m")) {
            optDouble("distance_from_work_location_m").toFloat()
        } else {
            null
        },
        validationStatus = optString("location_validation_status").takeIf { it.isNotBlank() },
        validationMessage = optString("location_validation_message").takeIf { it.isNotBlank() },
    )
}

/**
 * Maps a mode code to its display label; null or any other code gives null.
 */
fun attendanceModeLabel(attendanceMode: String?): String? = when (attendanceMode) {
    "wfo" -> "WFO"
    "wfh" -> "WFH"
    "dinas_luar" -> "Dinas Luar"
    "apel" -> "Apel"
    else -> null
}

fun JSONObject.toAttendanceBootstrap(): AttendanceBootstrap {
    // getJSONObject throws JSONException when data or attendance is missing, whereas work_location
    // and each record are optional.
    val data = getJSONObject("data")
    val attendance = data.getJSONObject("attendance")
    val workLocation = data.optJSONObject("work_location")?.let {
        AttendanceWorkLocation(
            id = it.optInt("id"),
            name = it.optString("name", "Lokasi kerja"),
            latitude = it.optDouble("latitude"),
            longitude = it.optDouble("longitude"),
            radiusMeters = it.optInt("radius_meters", 30),
        )
    }

    return AttendanceBootstrap(
        latestToday = attendance.optJSONObject("latest_today")?.toAttendanceRecord(),
        checkInToday = attendance.optJSONObject("check_in_today")?.toAttendanceRecord(),
        checkOutToday = attendance.optJSONObject("check_out_today")?.toAttendanceRecord(),
        recent = attendance.optJSONArray("recent").toAttendanceRecords(),
        workLocation = workLocation,
    )
}

fun JSONArray?.toAttendanceRecords(): List<AttendanceRecord> {
    // A missing array yields an empty list; elements that are not objects are skipped.
    if (this == null) return emptyList()
    return buildList {
        repeat(length()) { index ->
            optJSONObject(index)?.toAttendanceRecord()?.let(::add)
        }
    }
}
