/*
 * Checks for, downloads and launches installation of app updates for the hosting activity. check
 * and downloadAndInstall run their work on one single-thread executor, so tasks run one after
 * another, and hand results back through runOnUiThread. Automatic checks are throttled by a
 * last-checked timestamp kept in private shared preferences. A finished download is renamed into
 * place and given to the system installer through a FileProvider URI. If the app may not install
 * packages yet, the file waits in pendingInstallFile until retryPendingInstall is called after the
 * user returns from settings; close stops the executor.
 */
package com.alsalio.teknisi.data.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.alsalio.teknisi.data.SessionManager
import java.io.File
import java.util.concurrent.Executors

class AppUpdateManager(
    private val activity: Activity,
    private val sessionManager: SessionManager
) {
    /**
     * Plain HTTP is allowed only when the installed app is debuggable.
     */
    private val repository = AppUpdateRepository(
        allowDevelopmentHttp = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    )
    private val preferences = activity.getSharedPreferences("alsalio_app_update", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by requestInstall while install permission is missing, and cleared by
     * retryPendingInstall once it opens the installer.
     */
    private var pendingInstallFile: File? = null

    fun getCurrentVersionCode(): Long {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode exists from API 28; older releases only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    fun getCurrentVersionName(): String {
        return activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
    }

    fun check(manual: Boolean, callback: (Result<AppUpdateInfo?>) -> Unit) {
        // An automatic check within the interval reports no update without touching the network.
        if (!manual && !shouldCheckAutomatically()) {
            callback(Result.success(null))
            return
        }
        if (!manual) {
            // The timestamp is written before the request, so a failing automatic check still
            // waits the full interval before the next try.
            preferences.edit().putLong(LAST_CHECKED_AT, System.currentTimeMillis()).apply()
        }

        executor.execute {
            val result = runCatching {
                val latest = repository.fetch(sessionManager.serverOrigin)
                // The fetched release is kept only if isUpdateAvailable accepts its version code
                // against the installed one; a notification is then posted from the background
                // thread.
                val update = latest.takeIf {
                    AppUpdateRepository.isUpdateAvailable(getCurrentVersionCode(), it.versionCode)
                }
                update?.let {
                    AppUpdateNotifier.notifyAvailable(activity.applicationContext, it)
                }
                update
            }
            // Pengecekan manual yang berhasil juga menunda pengecekan otomatis berikutnya.
            if (manual && result.isSuccess) {
                preferences.edit().putLong(LAST_CHECKED_AT, System.currentTimeMillis()).apply()
            }
            // Failures from fetch or notify reach the callback as a failed Result on the UI thread
            // rather than being thrown.
            activity.runOnUiThread { callback(result) }
        }
    }

    fun downloadAndInstall(
        update: AppUpdateInfo,
        onProgress: (Int) -> Unit,
        callback: (Result<Unit>) -> Unit
    ) {
        executor.execute {
            val result = runCatching {
                // The download goes to a temporary name and is renamed only when complete, so
                // finalFile never holds a partial file; the old final file is deleted first so the
                // rename has a free target.
                val updateDir = File(activity.cacheDir, "rilis").apply { mkdirs() }
                val temporaryFile = File(updateDir, "alsalio-update.apk.download")
                val finalFile = File(updateDir, "alsalio-update.apk")
                finalFile.delete()
                repository.download(sessionManager.serverOrigin, update, temporaryFile) { progress ->
                    activity.runOnUiThread { onProgress(progress) }
                }
                if (!temporaryFile.renameTo(finalFile)) {
                    temporaryFile.delete()
                    throw AppUpdateException("File pembaruan tidak dapat disiapkan untuk instalasi.")
                }
                // Installation is started on the UI thread before the success callback is posted.
                activity.runOnUiThread { requestInstall(finalFile) }
            }
            activity.runOnUiThread { callback(result) }
        }
    }

    fun retryPendingInstall() {
        val file = pendingInstallFile ?: return
        // Before API 26 there is no per-app install permission, so the pending file is opened
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            pendingInstallFile = null
            openInstaller(file)
        }
    }

    fun close() {
        executor.shutdownNow()
    }

    private fun shouldCheckAutomatically(): Boolean {
        // With no stored timestamp the default of 0 lets the first automatic check always run.
        return System.currentTimeMillis() - preferences.getLong(LAST_CHECKED_AT, 0L) >= CHECK_INTERVAL_MILLIS
    }

    private fun requestInstall(file: File) {
        // On API 26 and later without permission, the user is sent to this app's unknown-sources
        // settings, and the file waits for retryPendingInstall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            pendingInstallFile = file
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return
        }
        openInstaller(file)
    }

    private fun openInstaller(file: File) {
        // A file removed in the meantime is skipped without error.
        if (!file.exists()) return
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file
        )
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read-URI grant lets the installer open the file from this app's cache directory.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    private companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, that is six hours.
         */
        const val CHECK_INTERVAL_MILLIS = 6 * 60 * 60 * 1_000L
        const val LAST_CHECKED_AT = "last_checked_at"
    }
}
