/*
 * Holds one attendance record waiting in a local queue, with its photo path, location fix,
 * timestamps, retry count, last error and status. toJson writes it as a JSONObject with snake_case
 * keys, and fromJson reads that same key set back. A round trip through both keeps the same field
 * values.
 */
package com.alsalio.teknisi.domain

import org.json.JSONObject

data class AttendanceQueueItem(
    val localId: String,
    val attendanceType: String,
    val attendanceMode: String?,
    val photoPath: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String,
    val isMock: Boolean,
    val deviceRecordedAt: String,
    val createdAtEpochMs: Long,
    val createdAtLocal: String,
    val retryCount: Int,
    val lastError: String,
    val status: String,
    val identityKey: String
) {
    /**
     * A check_out type always reads "Presensi Pulang" whatever the mode. Otherwise the text from
     * attendanceModeLabel is added after "Presensi" when it is not null. If it is null, the bare
     * "Presensi" is used.
     */
    fun label(): String = when {
        attendanceType == "check_out" -> "Presensi Pulang"
        attendanceModeLabel(attendanceMode) != null -> "Presensi ${attendanceModeLabel(attendanceMode)}"
        else -> "Presensi"
    }

    fun location() = AttendanceLocation(
        latitude,
        longitude,
        accuracy,
        provider,
        isMock
    )

    /**
     * A null attendanceMode makes org.json drop the "attendance_mode" key instead of storing a
     * null value. fromJson reads that missing key back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("local_id", localId)
        .put("attendance_type", attendanceType)
        .put("attendance_mode", attendanceMode)
        .put("photo_path", photoPath)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("location_accuracy_m", accuracy)
        .put("location_provider", provider)
        .put("is_mock_location", isMock)
        .put("device_recorded_at", deviceRecordedAt)
        .put("created_at_epoch_ms", createdAtEpochMs)
        .put("created_at_local", createdAtLocal)
        .put("retry_count", retryCount)
        .put("last_error", lastError)
        .put("status", status)
        .put("identity_key", identityKey)

    companion object {
        // Keys that are missing take these defaults: accuracy 0, provider "unknown", isMock false,
        // retryCount 0 and status "pending". Missing latitude or longitude become NaN, because
        // optDouble is called with no default. A blank mode string becomes null.
        fun fromJson(json: JSONObject): AttendanceQueueItem = AttendanceQueueItem(
            localId = json.optString("local_id"),
            attendanceType = json.optString("attendance_type"),
            attendanceMode = json.optString("attendance_mode").ifBlank { null },
            photoPath = json.optString("photo_path"),
            latitude = json.optDouble("latitude"),
            longitude = json.optDouble("longitude"),
            accuracy = json.optDouble("location_accuracy_m", 0.0).toFloat(),
            provider = json.optString("location_provider", "unknown"),
            isMock = json.optBoolean("is_mock_location", false),
            deviceRecordedAt = json.optString("device_recorded_at"),
            createdAtEpochMs = json.optLong("created_at_epoch_ms", 0L),
            createdAtLocal = json.optString("created_at_local"),
            retryCount = json.optInt("retry_count", 0),
            lastError = json.optString("last_error"),
            status = json.optString("status", "pending"),
            identityKey = json.optString("identity_key")
        )
    }
}
