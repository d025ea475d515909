/*
 * Receives location fixes from a LocationManager and reports the best fresh fix to a callback
 * until one is accurate enough for attendance, then removes its own updates. The listener shares
 * three mutable refs with whoever creates it: finished stops all later work, bestLocation keeps
 * the chosen fix across calls, and deliveredUsableLocation records that some fix was reported. The
 * Location extensions below decide freshness, which fix wins, how a fix becomes an
 * AttendanceLocation, and the accuracy threshold.
 */
package com.alsalio.teknisi.ui

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import com.alsalio.teknisi.domain.AttendanceLocation
import com.alsalio.teknisi.domain.AttendancePolicy
import kotlin.jvm.internal.Ref

/**
 * A fix whose timestamp is more than 30 seconds behind now is ignored and never kept as the best
 * fix.
 */
private const val STALE_LOCATION_MAX_AGE_MS = 30_000L

internal class AttendanceLocationListener(
    private val finished: Ref.BooleanRef,
    private val bestLocation: Ref.ObjectRef<Location?>,
    private val deliveredUsableLocation: Ref.BooleanRef,
    private val callback: (AttendanceLocation?, String?) -> Unit,
    private val manager: LocationManager,
) : LocationListener {
    override fun onLocationChanged(newLocation: Location) {
        // Fixes that arrive after finishing, or that are stale, return before any shared state
        // changes.
        if (finished.element || !newLocation.isFresh(System.currentTimeMillis(), STALE_LOCATION_MAX_AGE_MS)) return
        if (newLocation.isBetterThan(bestLocation.element, System.currentTimeMillis())) bestLocation.element = newLocation
        val resolved = bestLocation.element ?: newLocation
        // Once a fix has been reported, a later provider-disabled event no longer ends the session
        // with an error.
        deliveredUsableLocation.element = true
        callback(
            resolved.toAttendanceLocation(),
            if (resolved.isAccurateForAttendance()) null else "Meningkatkan akurasi GPS...",
        )
        // Keep listening until the fix is accurate enough for attendance.
        if (resolved.isAccurateForAttendance()) {
            finished.element = true
            manager.removeUpdates(this)
        }
    }

    override fun onProviderDisabled(provider: String) {
        // The listener ends with an error only if nothing usable has been reported yet; otherwise
        // it keeps the last fix and keeps listening.
        if (!deliveredUsableLocation.element && !finished.element) {
            finished.element = true
            manager.removeUpdates(this)
            callback(null, "GPS belum aktif.")
        }
    }
}

/**
 * For example, a fix timed at 100_000 and checked at 125_000 is 25_000 ms old, which is within the
 * 30_000 limit. A fix timed after now has a negative age and also counts as fresh.
 */
internal fun Location.isFresh(nowMillis: Long, maxAgeMillis: Long): Boolean = nowMillis - time <= maxAgeMillis

/** A stored fix that is missing, stale or less accurate is replaced. */
internal fun Location.isBetterThan(other: Location?, nowMillis: Long): Boolean = when {
    // The checks run in order. A missing or stale stored fix always loses. A new fix without
    // accuracy never replaces a fresh one. On equal accuracy the newer fix wins.
    other == null || !other.isFresh(nowMillis, STALE_LOCATION_MAX_AGE_MS) -> true
    !hasAccuracy() -> false
    !other.hasAccuracy() -> true
    else -> accuracy <= other.accuracy
}

internal fun Location.toAttendanceLocation(): AttendanceLocation = AttendanceLocation(
    latitude = latitude,
    longitude = longitude,
    accuracy = if (hasAccuracy()) accuracy else 0f,
    provider = provider ?: "unknown",
    isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else @Suppress("DEPRECATION") isFromMockProvider,
)

/**
 * A fix without accuracy never passes, whatever the threshold is.
 */
internal fun Location.isAccurateForAttendance(): Boolean =
    hasAccuracy() && accuracy <= AttendancePolicy.MAX_CHECK_IN_ACCURACY_METERS
