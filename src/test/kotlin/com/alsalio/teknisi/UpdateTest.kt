package com.alsalio.teknisi

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.alsalio.teknisi.data.update.AppUpdateRepository
import com.alsalio.teknisi.data.update.AppUpdateWorker
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandinServer

/** The update check, its dialog, the verified download and install, the worker's notification. */
class UpdateTest : AppTest() {
    /**
     * A getter, so serverPort is read on each use rather than once at construction.
     */
    private val origin get() = "http://127.0.0.1:$serverPort"
    /**
     * A 22-byte line repeated 3000 times gives a 66,000-byte body, which the digest and byte
     * comparisons check in full.
     */
    private val release = "ALSALIO-TEKNISI-2.0.0\n".repeat(3000).toByteArray()
    private val downloaded get() = File(context.cacheDir, "rilis/alsalio-update.apk")

    /**
     * Clears the whole update preference file, so nothing stored by an earlier check shapes this
     * launch's check.
     */
    private fun allowAutomaticCheck() {
        context.getSharedPreferences("alsalio_app_update", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test fun startWithAnUpdateInstallsTheVerifiedDownloadAfterUnknownSourcesAreAllowed() {
        StandinServer.publishRelease(3, "2.0.0", release)
        allowAutomaticCheck()
        launch()
        waitForText("Versi terbaru: 2.0.0")
        click("Unduh dan Perbarui")
        // Installs are not yet allowed, so the first step opens the unknown-sources settings;
        // allowing them and resuming lets the flow go on to the installer.
        nextStarted { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        val installer = nextStarted { it.action == Intent.ACTION_VIEW }
        // The file is handed out through the FileProvider authority, and its "rilis" path matches
        // the cache folder it was downloaded to.
        assertEquals("content://com.alsalio.teknisi.fileprovider/rilis/alsalio-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertArrayEquals(release, downloaded.readBytes())
    }

    @Test fun aDownloadWhoseDigestDiffersIsRefusedAndDeleted() {
        // The declared digest does not equal the real SHA-256 of the bytes, so verification must
        // fail.
        StandinServer.publishRelease(3, "2.0.0", release, declaredSha256 = "0".repeat(64))
        allowAutomaticCheck()
        launch()
        click("Unduh dan Perbarui")
        waitForText("Verifikasi keamanan APK gagal. File pembaruan telah dihapus.")
        waitForText("Coba Lagi")
        assertFalse(downloaded.exists())
        // Neither the finished file nor its partial ".download" copy may remain.
        assertFalse(File(context.cacheDir, "rilis/alsalio-update.apk.download").exists())
    }

    @Test fun settingsCheckAtOnceAndFindTheUpdate() {
        signedIn()
        click("Pengaturan")
        click("Periksa Pembaruan")
        waitForText("Versi 1.1.0 tersedia.")
        waitForText("Pembaruan Tersedia")
    }

    @Test fun workerNotifiesOncePerVersionAndTheTapChecksAtOnce() {
        // Granted up front so that the worker is allowed to post its notification.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // Runs the worker synchronously, with the server origin as its only input.
        fun runWorker() = TestWorkerBuilder.from(context, AppUpdateWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(workDataOf("server_origin" to origin)).build().doWork()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The tap's Intent is read before cancelAll clears the notifications.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        manager.cancelAll()
        // The second run for the same version posts nothing even though the first notification was
        // cancelled, so the once-per-version record is kept apart from the notification itself.
        runWorker()
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(tap.getBooleanExtra(NativeHomeActivity.EXTRA_FORCE_UPDATE_CHECK, false))
        // Launching that Intent, which carries the force flag, opens the update dialog at once.
        scenario = ActivityScenario.launch(tap)
        waitForText("Pembaruan Tersedia")
    }

    @Test fun notificationPermissionIsAskedOnce() {
        launch()
        scenario!!.onActivity {
            // The first launch asks for exactly one permission, the notification permission.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        scenario!!.close()
        launch()
        // A second launch asks for nothing, so the request is remembered across launches.
        scenario!!.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test fun repositoryReportsProgressToTheEndAndRefusesAnInvalidDigest() {
        StandinServer.publishRelease(3, "2.0.0", release)
        val repository = AppUpdateRepository(allowDevelopmentHttp = true)
        val info = repository.fetch(origin)
        val progress = mutableListOf<Int>()
        repository.download(origin, info, downloaded) { progress += it }
        assertEquals(100, progress.last())
        assertEquals(info.sha256, AppUpdateRepository.sha256(downloaded))
        // "g" is not a hex digit, so this 64-character digest is refused with a "tidak valid"
        // message.
        val invalid = """{"versionCode":3,"versionName":"2.0.0","apkUrl":"/a.apk","size":1,"sha256":"${"g".repeat(64)}"}"""
        assertTrue(runCatching { repository.parse(invalid) }.exceptionOrNull()!!.message!!.contains("tidak valid"))
    }
}
