/*
 * Notify only for a version strictly newer than the last one notified.
 */
package com.alsalio.teknisi.data.update

object AppUpdateNotificationPolicy {
    fun shouldNotify(lastNotifiedVersionCode: Long, latestVersionCode: Long): Boolean {
        return latestVersionCode > lastNotifiedVersionCode
    }
}
