/*
 * Posts the update notification on its own channel and keeps two facts in private
 * SharedPreferences: the last version code announced and whether the notification permission was
 * already requested. On Android 8 and later, createChannel has to run before notifyAvailable,
 * because the builder names CHANNEL_ID. notifyAvailable asks the announce policy first, then
 * checks the permission, and records the version code only after posting, so a missing permission
 * leaves the version to be announced on a later call.
 */
package com.alsalio.teknisi.data.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alsalio.teknisi.NativeHomeActivity
import com.alsalio.teknisi.R

/**
 * The "update available" notification: one per new version code, and its tap opens the app with a
 * manual update check.
 */
object AppUpdateNotifier {
    private const val CHANNEL_ID = "alsalio_app_update"
    /**
     * A fixed id means each new notification replaces the one before it instead of stacking.
     */
    private const val NOTIFICATION_ID = 4101
    private const val PREFERENCES = "alsalio_app_update_notifier"
    private const val LAST_NOTIFIED_VERSION_CODE = "last_notified_version_code"
    private const val PERMISSION_REQUESTED = "notification_permission_requested"

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Pembaruan aplikasi", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Android 13+ only, asked once, and not when it is already granted. */
    fun shouldRequestPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !hasPermission(context) &&
            !preferences(context).getBoolean(PERMISSION_REQUESTED, false)

    fun markPermissionRequested(context: Context) {
        // The caller sets this after asking, so shouldRequestPermission returns false on later
        // launches even if the user declined.
        preferences(context).edit().putBoolean(PERMISSION_REQUESTED, true).apply()
    }

    fun notifyAvailable(context: Context, info: AppUpdateInfo) {
        val preferences = preferences(context)
        // Reads zero when nothing has been recorded yet; AppUpdateNotificationPolicy.shouldNotify
        // decides from that stored code and the new one.
        if (!AppUpdateNotificationPolicy.shouldNotify(preferences.getLong(LAST_NOTIFIED_VERSION_CODE, 0L), info.versionCode)) return
        if (!hasPermission(context)) return
        // CLEAR_TOP removes activities above an existing NativeHomeActivity in its task, and
        // NEW_TASK is needed when starting from a notification; the extra asks for the forced
        // check.
        val intent = Intent(context, NativeHomeActivity::class.java)
            .putExtra(NativeHomeActivity.EXTRA_FORCE_UPDATE_CHECK, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Pembaruan Tersedia")
            .setContentText("Versi ${info.versionName} siap diunduh.")
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        // Written only after notify, so none of the early returns above marks the version as
        // announced.
        preferences.edit().putLong(LAST_NOTIFIED_VERSION_CODE, info.versionCode).apply()
    }

    /**
     * Below Android 13 posting needs no runtime permission, so this is always true there.
     */
    private fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
