/*
 * Exercises the attendance tab end to end. A test signs in, opens "Presensi", feeds simulated GPS
 * locations through the shadow LocationManager, answers the camera with a bitmap and submits with
 * "KIRIM". It then checks both the screen text and the records StandinServer stored. The offline
 * test stops the server, submits, restarts it and signals the network's return so the queue
 * drains. The GPS test toggles the provider and checks that stale or less accurate readings do not
 * replace a better one.
 */
package com.alsalio.teknisi

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandinServer

/** Attendance with a GPS fix and a selfie, online or queued offline. */
class AttendanceTest : AppTest() {
    @Before fun grantLocation() {
        // This @Before runs after the inherited startServer and before any test launches the
        // activity, so the screen finds location access already granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Signs in, opens the attendance tab and waits until it listens for GPS and has loaded its work location. */
    private fun openAttendance() {
        signedIn()
        click("Presensi")
        waitForText("Mencari lokasi GPS...")
        // This 100 m radius is what the latitudes passed to fix are judged against.
        waitForText("· radius 100 m")
    }

    /** A GPS fix a second after the last; the work location is at -6.2, 106.8166667 with a 100 m radius. */
    private fun fix(latitude: Double, accuracy: Float, ageMillis: Long = 0) {
        // Advancing the main looper by one second runs pending main-thread work. It also moves the
        // shadowed clocks, so each simulated location is a second later than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        scenario!!.onActivity {
            shadowOf(it.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude
                    longitude = 106.8166667
                    this.accuracy = accuracy
                    // ageMillis backdates the wall-clock time. For example, 60_000 makes the
                    // reading a minute old, which the GPS test expects to be ignored.
                    time = System.currentTimeMillis() - ageMillis
                    // This reads the shadowed SystemClock, so it tracks the one-second advances
                    // made above.
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
        }
    }

    /** Answers the camera the capture screen opened with a photo. */
    private fun takePhoto() {
        answerCamera(Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888), timeoutMillis = 10_000)
        // The test waits for the "Foto selfie" preview so that capture presses "KIRIM" only once a
        // photo is attached.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Foto selfie")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun capture(button: String) {
        click(button)
        takePhoto()
        click("KIRIM")
    }

    @Test fun checkInInsideTheRadiusShowsTheRecordWithItsSelfie() {
        openAttendance()
        // A latitude of -6.2003 is 0.0003° from -6.2, about 33 m at roughly 111 km per degree.
        // That is inside the 100 m radius, with 10 m accuracy.
        fix(-6.2003, 10f)
        waitForText("Lokasi siap")
        capture("Absen Masuk")
        waitForText("Presensi masuk berhasil disimpan.")
        val record = StandinServer.attendances(StandinServer.TECHNICIAN).single()
        // The record is validated as inside the radius. Its selfie_url is then fetched over HTTP
        // and must return bytes.
        assertEquals("inside", record.getString("location_validation_status"))
        assertTrue(URL(record.getString("selfie_url")).readBytes().isNotEmpty())
        waitForText("Presensi Masuk")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Foto presensi")).fetchSemanticsNodes().isNotEmpty() }
        // No node may show the literal text "null", which would appear if a missing field were
        // rendered as is.
        compose.onAllNodes(hasText("null")).assertCountEquals(0)
    }

    @Test fun outsideTheRadiusWfoIsBlockedAndWfhIsSentWithItsMode() {
        openAttendance()
        // A latitude of -6.21 is 0.01°, about 1.1 km, from the work location. That is far outside
        // the radius, so the default mode is blocked and nothing is stored.
        fix(-6.21, 10f)
        waitForText("Lokasi siap")
        capture("Absen Masuk")
        waitForText("Anda berada")
        assertTrue(StandinServer.attendances(StandinServer.TECHNICIAN).isEmpty())
        // After backing out with "<", the test picks WFH and captures again. The record is then
        // accepted with mode wfh while still marked outside.
        click("<")
        click("WFH")
        capture("Absen Masuk")
        waitForText("Presensi masuk berhasil disimpan.")
        val record = StandinServer.attendances(StandinServer.TECHNICIAN).single()
        assertEquals("wfh", record.getString("attendance_mode"))
        assertEquals("outside", record.getString("location_validation_status"))
    }

    @Test fun offlineCheckOutIsQueuedAndSentWhenTheNetworkReturns() {
        openAttendance()
        // A reading with 50 m accuracy leaves the screen at "Meningkatkan akurasi GPS..." rather
        // than "Lokasi siap". In these tests, 10 and 20 m reach ready and 50 and 60 m do not, yet
        // check-out still proceeds here.
        fix(-6.2, 50f)
        waitForText("Meningkatkan akurasi GPS...")
        // The server is stopped before capture, so the submission cannot reach it and is kept as
        // pending.
        StandinServer.stop()
        capture("Absen Pulang")
        waitForText("Presensi disimpan sementara")
        waitForText("pending")
        // The server restarts on the same port, and only then do the network callbacks fire. The
        // queue drains to "Antrean kosong" and leaves exactly one check_out record.
        StandinServer.start(serverPort)
        networkReturns()
        waitForText("Antrean kosong")
        assertEquals("check_out", StandinServer.attendances(StandinServer.TECHNICIAN).single().getString("attendance_type"))
    }

    @Test fun gpsWaitsForTheProviderIgnoresStaleFixesAndKeepsTheMoreAccurate() {
        // The test launches first so that the activity's GPS provider can be disabled before
        // sign-in. signedIn then reuses this scenario.
        launch()
        val gps = { enabled: Boolean ->
            scenario!!.onActivity {
                shadowOf(it.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
            }
        }
        gps(false)
        signedIn()
        click("Presensi")
        waitForText("GPS belum aktif.")
        gps(true)
        // After the provider is enabled, the test presses "Muat ulang" so the screen asks for
        // location again.
        compose.onNode(hasContentDescription("Muat ulang")).performClick()
        waitForText("Mencari lokasi GPS...")
        // A minute-old reading at 10 m must not count. The following 60 m reading is what gets
        // displayed.
        fix(-6.2, 10f, ageMillis = 60_000)
        fix(-6.2, 60f)
        waitForText("akurasi 60 m")
        fix(-6.2, 90f)
        // The test waits for idle rather than for text because it asserts that the 60 m text stays
        // after the worse 90 m reading. Then 20 m reaches ready.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("akurasi 60 m", substring = true)).fetchSemanticsNodes().isNotEmpty())
        fix(-6.2, 20f)
        waitForText("Lokasi siap")
    }
}
