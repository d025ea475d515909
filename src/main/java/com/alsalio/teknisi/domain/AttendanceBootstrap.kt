/*
 * Groups today's latest, check-in and check-out records with recent history and the optional work
 * location.
 */
package com.alsalio.teknisi.domain

data class AttendanceBootstrap(
    val latestToday: AttendanceRecord?,
    val checkInToday: AttendanceRecord?,
    val checkOutToday: AttendanceRecord?,
    val recent: List<AttendanceRecord>,
    val workLocation: AttendanceWorkLocation?,
)
