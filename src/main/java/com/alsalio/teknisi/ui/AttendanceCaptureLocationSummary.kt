/*
 * Carries the display text for a captured attendance location: a title, details and a distance
 * label.
 */
package com.alsalio.teknisi.ui

internal data class AttendanceCaptureLocationSummary(
    val title: String,
    val details: String,
    val distanceLabel: String,
)
