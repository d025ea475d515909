/*
 * Decides whether a check-in or check-out may be submitted from the current location fix, and when
 * a queued item is too old.
 */
package com.alsalio.teknisi.domain

object AttendancePolicy {
    const val MAX_CHECK_IN_ACCURACY_METERS = 30f
    const val MAX_CHECK_OUT_ACCURACY_METERS = 100f
    const val MAX_QUEUE_AGE_MS = 24 * 60 * 60 * 1000L

    fun locationStatus(location: AttendanceLocation?): String {
        return when {
            location == null -> "GPS belum aktif"
            location.isMock -> "Mock location terdeteksi"
            // Readiness uses the check-in limit, so a 50 m fix reads as low accuracy although
            // check-out accepts up to 100 m.
            location.accuracy <= MAX_CHECK_IN_ACCURACY_METERS -> "Lokasi siap"
            else -> "Akurasi rendah"
        }
    }

    fun submitBlocker(
        attendanceType: String,
        attendanceMode: String?,
        location: AttendanceLocation?,
        workLocation: AttendanceWorkLocation?,
    ): String? {
        // Checks run in order and the first failing one returns its message; null means submission
        // may proceed.
        if (location == null) return "GPS belum terbaca."
        if (location.isMock) return "Mock location terdeteksi. Matikan aplikasi lokasi palsu sebelum presensi."

        val maxAccuracy = if (attendanceType == "check_in") {
            MAX_CHECK_IN_ACCURACY_METERS
        } else {
            MAX_CHECK_OUT_ACCURACY_METERS
        }
        if (location.accuracy <= 0 || location.accuracy > maxAccuracy) {
            return "Akurasi GPS ${location.accuracy.toInt()} m terlalu rendah."
        }

        // Only a check-in in WFO mode, with null counted as WFO, must fall within the radius;
        // distance 45.6 against radius 30 reports 45 m.
        if (attendanceType == "check_in" && (attendanceMode ?: "wfo") == "wfo") {
            if (workLocation == null) return "Lokasi kerja belum diset oleh HRD."
            val distance = workLocation.distanceTo(location)
            if (distance > workLocation.radiusMeters) {
                return "Anda berada ${distance.toInt()} m dari ${workLocation.name}."
            }
        }

        return null
    }

    fun isQueueExpired(
        createdAtEpochMs: Long,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // A non-positive creation time counts as expired; otherwise exactly 86,400,000 ms is still
        // valid and one millisecond more expires it.
        if (createdAtEpochMs <= 0) return true
        return nowEpochMs - createdAtEpochMs > MAX_QUEUE_AGE_MS
    }
}
