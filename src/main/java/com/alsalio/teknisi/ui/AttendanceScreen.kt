/*
 * Shows the attendance tab and drives it through the caller's callbacks. A launched effect keyed
 * on refreshKey loads the bootstrap and the offline queue and asks for location permission. Once
 * permission is granted, a GPS listener starts feeding location and gpsMessage. The bootstrap,
 * history, queue, status and session flag are plain MutableStates handed to syncPendingQueue and
 * to a connectivity callback, so a manual sync or one started by the network writes the same state
 * this screen reads. Choosing check-in or check-out sets captureType, which swaps the whole tab
 * for the capture screen. Its photo goes through send, which checks AttendancePolicy before
 * onSubmit and then merges the result into history, today's records and the queue.
 */
package com.alsalio.teknisi.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalio.teknisi.data.AttendanceSubmitResult
import com.alsalio.teknisi.data.AttendanceSyncResult
import com.alsalio.teknisi.domain.AttendanceBootstrap
import com.alsalio.teknisi.domain.AttendanceLocation
import com.alsalio.teknisi.domain.AttendancePolicy
import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.AttendanceRecord
import com.alsalio.teknisi.domain.AttendanceWorkLocation
import com.alsalio.teknisi.domain.attendanceModeLabel
import kotlin.jvm.internal.Ref

/**
 * Mode codes in chip order; the screen lays them out two per row, so these four give two rows.
 */
private val attendanceModes = listOf("wfo", "wfh", "dinas_luar", "apel")

/**
 * The attendance tab: today's records and work location, the GPS fix, the mode, check-in and
 * check-out through the capture screen, the offline queue with its sync, and the history.
 */
@Composable
fun AttendanceScreen(
    refreshKey: Int = 0,
    onLoadBootstrap: ((Boolean, String, AttendanceBootstrap?) -> Unit) -> Unit,
    onSubmit: (String, String, Bitmap, AttendanceLocation, (AttendanceSubmitResult) -> Unit) -> Unit,
    onSyncQueue: ((AttendanceSyncResult) -> Unit) -> Unit,
    onLoadQueue: ((List<AttendanceQueueItem>) -> Unit) -> Unit,
) {
    // Every piece of state below is remembered, so it survives recomposition but not leaving the
    // tab.
    val context = LocalContext.current
    // Plain MutableStates, because syncPendingQueue writes them.
    val bootstrap = remember { mutableStateOf(AttendanceBootstrap(null, null, null, emptyList(), null)) }
    val history = remember { mutableStateOf(emptyList<AttendanceRecord>()) }
    val queueItems = remember { mutableStateOf(emptyList<AttendanceQueueItem>()) }
    // Replaced by each bootstrap, sync or submit message and shown in the banner of the top card.
    val status = remember { mutableStateOf("Memuat presensi...") }
    // Follows the ok flag of the last bootstrap answer and gates both attendance buttons.
    val sessionActive = remember { mutableStateOf(false) }
    var location by remember { mutableStateOf<AttendanceLocation?>(null) }
    var gpsMessage by remember { mutableStateOf("Meminta izin lokasi...") }
    var mode by remember { mutableStateOf("wfo") }
    // Null shows the tab; "check_in" or "check_out" shows the capture screen for that type
    // instead.
    var captureType by remember { mutableStateOf<String?>(null) }
    var captureMessage by remember { mutableStateOf("") }
    // True while a submit is under way; it disables the buttons so a second submit can't start.
    var busy by remember { mutableStateOf(false) }
    val locationManager = remember { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    // Holds the current listener so startGps can swap it and disposal can unregister it.
    val listener = remember { Ref.ObjectRef<AttendanceLocationListener?>() }

    // A new listener replaces the old one, so every start begins without a best fix.
    fun startGps() {
        // Without this removal, each permission answer would leave one more listener registered.
        listener.element?.let(locationManager::removeUpdates)
        // When the GPS provider is off, no updates are requested and the message says so.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsMessage = "GPS belum aktif."
            return
        }
        gpsMessage = "Mencari lokasi GPS..."
        // The callback writes the newest position and message into screen state; a null message
        // shows as empty text.
        val next = AttendanceLocationListener(Ref.BooleanRef(), Ref.ObjectRef(), Ref.BooleanRef(), { fix, message ->
            location = fix
            gpsMessage = message.orEmpty()
        }, locationManager)
        listener.element = next
        // Asks for updates at most every 1000 ms with no minimum distance, delivered on the main
        // looper so the state writes happen on the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, next, Looper.getMainLooper())
    }

    // Already granted permissions answer at once, without a dialog.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) startGps() else gpsMessage = "Izin lokasi dibutuhkan untuk presensi."
    }

    // A new refreshKey reloads the bootstrap and queue and asks for permission again, which
    // restarts GPS.
    LaunchedEffect(refreshKey) {
        status.value = "Memuat presensi..."
        onLoadBootstrap { ok, message, loaded ->
            sessionActive.value = ok
            // When the answer carries no bootstrap, the earlier bootstrap and history stay on
            // screen.
            status.value = message
            if (loaded != null) {
                bootstrap.value = loaded
                // History is replaced by the server's recent list, dropping records added locally
                // by send.
                history.value = loaded.recent
            }
        }
        onLoadQueue { queueItems.value = it }
        permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // Registered once for the tab's lifetime; the callback gets the same arguments as
    // syncPendingQueue plus a main-thread Handler.
    DisposableEffect(Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = AttendanceNetworkCallback(
            Handler(Looper.getMainLooper()), onSyncQueue, queueItems, status, onLoadBootstrap, sessionActive, bootstrap, history, onLoadQueue,
        )
        connectivityManager.registerDefaultNetworkCallback(callback)
        // The returned object is this effect's dispose result, run when the tab leaves
        // composition.
        ConnectivityCallbackDisposable(connectivityManager, callback)
    }
    DisposableEffect(Unit) {
        // Stops location updates when the tab leaves composition, whichever listener is current.
        onDispose { listener.element?.let(locationManager::removeUpdates) }
    }

    // Called by the capture screen with the taken photo; the message it sets shows on that screen.
    fun send(type: String, photo: Bitmap) {
        val fix = location
        // The policy sees the chosen mode, the latest position and the work location, and returns
        // text only when the submit must not go out.
        val blocker = AttendancePolicy.submitBlocker(type, mode, fix, bootstrap.value.workLocation)
        if (blocker != null) {
            captureMessage = blocker
            return
        }
        // Set before the request so both buttons and the capture screen show the request as busy
        // until the callback clears it.
        busy = true
        captureMessage = "Mengirim presensi..."
        // submitBlocker has a message for a missing fix, so fix is set here.
        onSubmit(type, mode, photo, fix!!) { result ->
            busy = false
            // The queue is replaced with the one the result carries, whether the record was sent
            // or only queued.
            status.value = result.message
            queueItems.value = result.queueItems
            result.record?.let { record ->
                history.value = listOf(record) + history.value
                bootstrap.value = if (type == "check_in") {
                    bootstrap.value.copy(latestToday = record, checkInToday = record)
                } else {
                    bootstrap.value.copy(latestToday = record, checkOutToday = record)
                }
            }
            // A refused submit stays on the capture screen with its photo and says why.
            if (result.success) captureType = null else captureMessage = result.message
        }
    }

    // Rebuilt on every composition and shared by the capture screen and the location card.
    val summary = locationSummary(location, gpsMessage, bootstrap.value.workLocation)
    // Copied into a local so the null check holds for the send call below.
    val type = captureType
    if (type != null) {
        AttendanceCaptureScreen(
            if (type == "check_in") "Absen Masuk" else "Absen Pulang",
            summary,
            captureMessage,
            busy,
            { captureType = null },
        ) { send(type, it) }
        // While capturing, the capture screen is the only content of the tab.
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AlsalioCard(highlighted = true, accent = AlsalioColors.primaryBlue) {
            Text("Presensi", color = AlsalioColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Masuk: ${bootstrap.value.checkInToday?.recordedAt ?: "Belum"} · Pulang: ${bootstrap.value.checkOutToday?.recordedAt ?: "Belum"}",
                color = AlsalioColors.textSecondary,
                fontSize = 13.sp,
            )
            Text(
                bootstrap.value.workLocation?.let { "${it.name} · radius ${it.radiusMeters} m" } ?: "Lokasi kerja belum diset oleh HRD.",
                color = AlsalioColors.textSecondary,
                fontSize = 13.sp,
            )
            // The banner is informational while the session is active, a warning otherwise.
            AlsalioErrorBanner(status.value, tone = if (sessionActive.value) AlsalioChipTone.Info else AlsalioChipTone.Warning)
        }
        AttendanceLocationSummaryCard(summary)
        AlsalioCard {
            AlsalioSectionTitle("Mode Kerja")
            attendanceModes.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { option ->
                        FilterChip(selected = mode == option, onClick = { mode = option }, label = { Text(attendanceModeLabel(option).orEmpty()) })
                    }
                }
            }
            // Both buttons clear the previous capture message before opening the capture screen.
            AlsalioPrimaryButton("Absen Masuk", enabled = sessionActive.value && !busy) {
                captureMessage = ""
                captureType = "check_in"
            }
            AlsalioPrimaryButton("Absen Pulang", enabled = sessionActive.value && !busy) {
                captureMessage = ""
                captureType = "check_out"
            }
        }
        // The manual sync runs the same routine the network callback is given.
        AlsalioSectionTitle("Antrean Offline", actionLabel = "Sinkronkan", onAction = {
            syncPendingQueue(onSyncQueue, queueItems, status, onLoadBootstrap, sessionActive, bootstrap, history, onLoadQueue)
        })
        if (queueItems.value.isEmpty()) {
            AlsalioEmptyState("Antrean kosong", "Presensi yang disimpan saat offline akan tampil di sini.")
        } else {
            queueItems.value.forEach { AttendanceQueueRow(it) }
        }
        AttendanceHistoryScreen(history.value)
    }
}

@Composable
private fun AttendanceQueueRow(item: AttendanceQueueItem) {
    AlsalioCard(compact = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.label(), color = AlsalioColors.textPrimary, fontWeight = FontWeight.Bold)
                Text(item.createdAtLocal, color = AlsalioColors.textSecondary, fontSize = 12.sp)
            }
            // Only the status "failed" is shown as danger; every other queue status is a warning.
            AlsalioStatusChip(item.status, if (item.status == "failed") AlsalioChipTone.Danger else AlsalioChipTone.Warning)
        }
        if (item.lastError.isNotBlank()) Text(item.lastError, color = AlsalioColors.danger, fontSize = 12.sp)
    }
}

/**
 * For example, accuracy 12.7 shows as "akurasi 12 m" and a distance of 153.9 as "153 m", because
 * toInt truncates; the distance appears only when both a position and a work location exist.
 */
private fun locationSummary(
    location: AttendanceLocation?,
    message: String,
    workLocation: AttendanceWorkLocation?,
) = AttendanceCaptureLocationSummary(
    title = AttendancePolicy.locationStatus(location),
    details = listOfNotNull(
        location?.let { "${it.coordinatesLabel()} · akurasi ${it.accuracy.toInt()} m" },
        message.ifBlank { null },
    ).joinToString("\n"),
    distanceLabel = if (location != null && workLocation != null) {
        "${workLocation.distanceTo(location).toInt()} m dari ${workLocation.name} (radius ${workLocation.radiusMeters} m)"
    } else {
        "Jarak ke lokasi kerja belum diketahui."
    },
)
