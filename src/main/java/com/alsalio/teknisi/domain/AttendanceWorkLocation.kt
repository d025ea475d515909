/*
 * Describes a work site by its centre and radius, and measures how far a captured location is from
 * that centre.
 */
package com.alsalio.teknisi.domain

import android.location.Location

data class AttendanceWorkLocation(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int
) {
    fun distanceTo(location: AttendanceLocation): Float {
        val distance = FloatArray(1)
        // distanceBetween writes the distance in metres into the first slot of the one-element
        // array.
        Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, distance)
        return distance[0]
    }
}
