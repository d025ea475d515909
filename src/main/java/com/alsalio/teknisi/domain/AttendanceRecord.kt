/*
 * Holds one attendance entry with optional accuracy, provider, distance, validation and local
 * status fields that default to null. The companion factory builds a record from a captured
 * AttendanceLocation.
 */
package com.alsalio.teknisi.domain

data class AttendanceRecord(
    val label: String,
    val recordedAt: String,
    val location: String,
    val selfieUrl: String?,
    val attendanceType: String = "",
    val attendanceMode: String? = null,
    val attendanceModeLabel: String? = null,
    val accuracyMeters: Float? = null,
    val provider: String? = null,
    val distanceFromWorkLocationMeters: Float? = null,
    val validationStatus: String? = null,
    val validationMessage: String? = null,
    val localStatus: String? = null
) {
    companion object {
        /**
         * Sets recordedAt to the time of the call and derives the mode label from attendanceMode.
         * Copies accuracy and provider from the location. selfieUrl is always null, and the
         * distance and validation fields are left at their null defaults.
         */
        fun fromLocation(
            label: String,
            attendanceType: String,
            attendanceMode: String?,
            location: AttendanceLocation,
            localStatus: String?
        ): AttendanceRecord {
            return AttendanceRecord(
                label = label,
                recordedAt = mobileIsoTimestampNow(),
                location = location.coordinatesLabel(),
                selfieUrl = null,
                attendanceType = attendanceType,
                attendanceMode = attendanceMode,
                attendanceModeLabel = attendanceModeLabel(attendanceMode),
                accuracyMeters = location.accuracy,
                provider = location.provider,
                localStatus = localStatus
            )
        }
    }
}
