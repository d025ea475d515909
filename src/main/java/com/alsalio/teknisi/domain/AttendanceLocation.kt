/*
 * Holds one device location fix; coordinatesLabel prints both coordinates to seven decimal places.
 */
package com.alsalio.teknisi.domain

data class AttendanceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String,
    val isMock: Boolean,
) {
    fun coordinatesLabel(): String = String.format("%.7f, %.7f", latitude, longitude)
}
