/*
 * Collects location fixes until one reports an accuracy of 50 m or better, keeping the best fix so
 * far in a shared ref. The shared completed flag lets the first caller of
 * captureRegistrationLocationFinish remove every listener and report once.
 */
package com.alsalio.teknisi

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import kotlin.jvm.internal.Ref

class RegistrationLocationListener internal constructor(
    private val bestLocation: Ref.ObjectRef<Location?>,
    private val handler: Handler,
    private val timeout: Runnable,
    private val completed: Ref.BooleanRef,
    private val listeners: List<LocationListener>,
    private val callback: (String, Location) -> Unit,
    private val locationManager: LocationManager,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The first fix is stored as is; after that the better of the two is kept.
        bestLocation.element = bestLocation.element?.let { betterRegistrationLocation(it, location) } ?: location
        // A fix without accuracy or worse than 50 m (say 80 m) only updates the best and listening
        // goes on; 30 m finishes.
        if (!location.hasAccuracy() || location.accuracy > 50f) return
        handler.removeCallbacks(timeout)
        // Reports the best stored fix, which can be an earlier, more accurate one than this.
        captureRegistrationLocationFinish(
            completed,
            listeners,
            callback,
            locationManager,
            registrationLocationMessage(bestLocation.element ?: location),
            bestLocation.element ?: location,
        )
    }
}

/** A fix with a reported accuracy beats one without; otherwise the smaller accuracy wins, then the newer fix. */
internal fun betterRegistrationLocation(current: Location, candidate: Location): Location = when {
    // A fix with no accuracy never replaces the current one.
    !candidate.hasAccuracy() -> current
    !current.hasAccuracy() -> candidate
    candidate.accuracy < current.accuracy -> candidate
    // On a tie, such as both at 20 m, the fix with the later time wins.
    candidate.accuracy == current.accuracy && candidate.time > current.time -> candidate
    else -> current
}

/** Stops every listener and reports the fix once, whichever of the fix and the timeout comes first. */
internal fun captureRegistrationLocationFinish(
    completed: Ref.BooleanRef,
    listeners: List<LocationListener>,
    callback: (String, Location) -> Unit,
    locationManager: LocationManager,
    message: String,
    location: Location,
) {
    if (completed.element) return
    // Set before anything else, so later calls stop at the check above.
    completed.element = true
    listeners.forEach { locationManager.removeUpdates(it) }
    callback(message, location)
}

/**
 * The accuracy is truncated toward zero, so 12.9 m shows as 12.
 */
internal fun registrationLocationMessage(location: Location): String =
    if (location.hasAccuracy()) {
        "Lokasi GPS pelanggan diambil, akurasi ${location.accuracy.toInt()} m."
    } else {
        "Lokasi GPS pelanggan diambil, akurasi tidak diketahui."
    }
