/*
 * Describes a published release: version, APK location, checksum, size, mandatory flag, publish
 * time and notes.
 */
package com.alsalio.teknisi.data.update

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val mandatory: Boolean,
    val publishedAt: String,
    val releaseNotes: String
)
