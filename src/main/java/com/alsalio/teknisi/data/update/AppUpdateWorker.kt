/*
 * Checks in the background for a newer app build and posts a notification when one exists.
 * schedule enqueues one unique periodic request every six hours that needs a network connection
 * and carries the server origin as input data. Each run of doWork reads that origin back, fetches
 * update info from it through AppUpdateRepository, and compares the returned version code with the
 * installed one.
 */
package com.alsalio.teknisi.data.update

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class AppUpdateWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        return try {
            val allowInsecure =
                (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Without the origin written by schedule there is nothing to query, so the run ends as
            // a failure.
            val serverOrigin = inputData.getString(KEY_SERVER_ORIGIN) ?: return Result.failure()
            val info = AppUpdateRepository(allowInsecure).fetch(serverOrigin)
            if (AppUpdateRepository.isUpdateAvailable(currentVersionCode(), info.versionCode)) {
                AppUpdateNotifier.notifyAvailable(applicationContext, info)
            }
            Result.success()
        } catch (_: Throwable) {
            Result.success()
        }
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(): Long {
        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        // longVersionCode exists from API 28; older devices only have the deprecated int
        // versionCode, hence the suppression above.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    companion object {
        fun schedule(context: Context, serverOrigin: String) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request =
                PeriodicWorkRequest.Builder(AppUpdateWorker::class.java, 6, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .setInputData(Data.Builder().putString(KEY_SERVER_ORIGIN, serverOrigin).build())
                    .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        private const val UNIQUE_WORK_NAME = "alsalio-periodic-app-update-check"
        private const val KEY_SERVER_ORIGIN = "server_origin"
    }
}
