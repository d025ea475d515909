/*
 * Sends attendance check-ins to the mobile API, falls back to the offline queue store when the
 * session or network is unavailable, and later replays queued items through syncQueue. Every queue
 * list it returns is filtered to the current session identity and reread after the operation.
 */
package com.alsalio.teknisi.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.alsalio.teknisi.domain.AttendanceBootstrap
import com.alsalio.teknisi.domain.AttendanceLocation
import com.alsalio.teknisi.domain.AttendancePolicy
import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.AttendanceRecord
import com.alsalio.teknisi.domain.mobileIsoTimestampNow
import com.alsalio.teknisi.domain.toAttendanceBootstrap
import com.alsalio.teknisi.domain.toAttendanceRecord
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class AttendanceRepository(
    private val apiClient: MobileApiClient,
    private val queueStore: AttendanceQueueStore,
) {
    @Throws(IOException::class)
    fun bootstrap(): AttendanceBootstrap? {
        // An IOException from the live call falls back to the cached bootstrap, and with no cache
        // the original error is rethrown; other exceptions pass straight through.
        return try {
            apiClient.bootstrap().toAttendanceBootstrap()
        } catch (error: IOException) {
            apiClient.cachedBootstrap()?.toAttendanceBootstrap() ?: throw error
        }
    }

    fun loadQueue(): List<AttendanceQueueItem> = currentQueueItems()

    fun submit(
        attendanceType: String,
        attendanceMode: String?,
        bitmap: Bitmap,
        location: AttendanceLocation,
    ): AttendanceSubmitResult {
        // The same id becomes client_request_id for a direct post and localId for a queued item,
        // so a replay carries it unchanged.
        val requestId = UUID.randomUUID().toString()
        val payload = attendancePayload(
            clientRequestId = requestId,
            attendanceType = attendanceType,
            attendanceMode = attendanceMode,
            photo = bitmap,
            location = location,
            deviceRecordedAt = null,
        )
        // With no active cookie but a cached bootstrap, the request is queued without touching the
        // network, and the payload built above goes unused.
        if (!apiClient.hasActiveCookie() && apiClient.hasCachedBootstrap()) {
            return queueOfflineAttendance(requestId, attendanceType, attendanceMode, bitmap, location)
        }
        return try {
            val response = apiClient.post("/mobile/attendances", payload)
            AttendanceSubmitResult(
                success = true,
                queued = false,
                message = response.optString("message", "Presensi berhasil disimpan."),
                record = response.optJSONObject("data")?.toAttendanceRecord(),
                queueItems = currentQueueItems(),
            )
        } catch (_: IOException) {
            // Only an IOException leads to queuing; any other failure from post propagates to the
            // caller.
            queueOfflineAttendance(requestId, attendanceType, attendanceMode, bitmap, location)
        }
    }

    // The activity's and the attendance tab's network callbacks both sync when the network returns;
    // one sync at a time keeps the second from resending or failing items the first removed.
    @Synchronized
    fun syncQueue(): AttendanceSyncResult {
        try {
            // This call checks reachability and the session before anything is sent. An
            // IOException means offline, and any other exception is treated as needing a fresh
            // login; in both cases nothing is sent.
            apiClient.bootstrap()
        } catch (_: IOException) {
            return AttendanceSyncResult(
                "Mode offline. Presensi tertunda akan dikirim otomatis saat internet aktif.",
                currentQueueItems(),
            )
        } catch (_: Exception) {
            return AttendanceSyncResult(
                "Queue tersimpan. Login ulang dibutuhkan untuk mengirim presensi tertunda.",
                currentQueueItems(),
            )
        }

        var sent = 0
        // The list is read once up front, but each store call below rereads and rewrites
        // preferences. Example: with three items, where one has expired, one posts and one hits an
        // IOException, the expired one is deleted uncounted and the message reports one sent. The
        // third stays failed with retryCount up by one.
        currentQueueItems().filterNot { it.status == "sent" }.forEach { item ->
            if (AttendancePolicy.isQueueExpired(item.createdAtEpochMs)) {
                queueStore.remove(item.localId, deletePhoto = true)
                return@forEach
            }
            try {
                // An item whose post is interrupted keeps the sending status, and since only sent
                // items are skipped, it is retried on the next sync.
                queueStore.markSending(item.localId)
                val file = File(item.photoPath)
                if (!file.exists()) {
                    queueStore.markFailed(item.localId, "File selfie lokal tidak ditemukan.")
                    return@forEach
                }
                val photo = BitmapFactory.decodeFile(item.photoPath)
                    ?: run {
                        queueStore.markFailed(item.localId, "File selfie lokal tidak dapat dibaca.")
                        return@forEach
                    }
                // Replays with the stored localId and deviceRecordedAt, so the server gets the
                // original request id and capture time rather than the sync time.
                apiClient.post(
                    "/mobile/attendances",
                    attendancePayload(
                        clientRequestId = item.localId,
                        attendanceType = item.attendanceType,
                        attendanceMode = item.attendanceMode,
                        photo = photo,
                        location = item.location(),
                        deviceRecordedAt = item.deviceRecordedAt,
                    ),
                )
                // Removal happens only after post returns, so an exception keeps the item and its
                // photo for the next sync.
                queueStore.remove(item.localId, deletePhoto = true)
                sent += 1
            } catch (_: IOException) {
                queueStore.markFailed(item.localId, "Jaringan belum stabil.")
            } catch (error: Exception) {
                queueStore.markFailed(item.localId, error.message ?: "Gagal mengirim queue.")
            }
        }
        return AttendanceSyncResult(
            if (sent > 0) "$sent presensi tertunda berhasil terkirim." else "Tidak ada presensi tertunda yang terkirim.",
            currentQueueItems(),
        )
    }

    private fun attendancePayload(
        clientRequestId: String,
        attendanceType: String,
        attendanceMode: String?,
        photo: Bitmap,
        location: AttendanceLocation,
        deviceRecordedAt: String?,
    ): JSONObject {
        // org.json drops a key whose value is null, so attendance_mode is omitted when null, and
        // device_recorded_at falls back to the current time for direct submissions.
        return JSONObject()
            .put("attendance_type", attendanceType)
            .put("attendance_mode", attendanceMode)
            .put("selfie_image", photo.toJpegDataUrl())
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("location_accuracy_m", location.accuracy)
            .put("location_provider", location.provider)
            .put("is_mock_location", location.isMock)
            .put("device_recorded_at", deviceRecordedAt ?: mobileIsoTimestampNow())
            .put("client_request_id", clientRequestId)
    }

    private fun queueOfflineAttendance(
        clientRequestId: String,
        attendanceType: String,
        attendanceMode: String?,
        photo: Bitmap,
        location: AttendanceLocation,
    ): AttendanceSubmitResult {
        // Without a session identity this throws IllegalStateException, even when called from
        // submit's IOException handler, and enqueue can also throw for a blank key or an
        // unwritable photo file.
        val identity = apiClient.sessionIdentity()
            ?: throw IllegalStateException("Session terverifikasi diperlukan untuk menyimpan presensi offline.")
        val item = queueStore.enqueue(
            localId = clientRequestId,
            attendanceType = attendanceType,
            attendanceMode = attendanceMode,
            bitmap = photo,
            location = location,
            identityKey = identity.key,
        )
        return AttendanceSubmitResult(
            success = true,
            queued = true,
            message = "Mode offline. Presensi disimpan sementara dan akan dikirim otomatis saat internet tersedia.",
            record = AttendanceRecord.fromLocation(
                item.label(),
                attendanceType,
                attendanceMode,
                location,
                item.status,
            ),
            queueItems = currentQueueItems(),
        )
    }

    private fun currentQueueItems(): List<AttendanceQueueItem> {
        // With no session identity no queued items are shown, though their entries stay in the
        // store.
        val identity = apiClient.sessionIdentity() ?: return emptyList()
        return queueStore.itemsFor(identity.key)
    }
}

/**
 * Encodes at JPEG quality 82 and Base64 with NO_WRAP, so the data URL is a single line with no
 * newlines.
 */
fun Bitmap.toJpegDataUrl(): String {
    val output = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 82, output)
    return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}
