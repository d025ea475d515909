/*
 * Keeps offline attendance submissions as a JSON array under one SharedPreferences key, each with
 * a selfie JPEG in the no-backup files directory referenced by absolute path. Every mutation reads
 * the whole list through items(), which first purges expired entries, then changes the list in
 * memory and saves the whole array back. The store holds entries for every identity, and itemsFor
 * gives the per-session view.
 */
package com.alsalio.teknisi.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import com.alsalio.teknisi.domain.AttendanceLocation
import com.alsalio.teknisi.domain.AttendancePolicy
import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.mobileIsoTimestampNow
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray

class AttendanceQueueStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("alsalio_attendance_queue", Context.MODE_PRIVATE)

    fun items(): List<AttendanceQueueItem> {
        purgeExpired()
        // Missing or unparsable stored text becomes an empty queue rather than an exception, and
        // array elements that are not JSON objects are skipped.
        val array = runCatching { JSONArray(preferences.getString(KEY_ITEMS, "[]").orEmpty()) }
            .getOrElse { JSONArray() }
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(AttendanceQueueItem.fromJson(it)) }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun enqueue(
        localId: String,
        attendanceType: String,
        attendanceMode: String?,
        bitmap: Bitmap,
        location: AttendanceLocation,
        identityKey: String,
    ): AttendanceQueueItem {
        // The check runs before the photo is written, so a rejected call leaves no JPEG behind.
        if (identityKey.isBlank()) {
            throw IllegalArgumentException("Identitas session diperlukan untuk menyimpan presensi offline.")
        }
        val recordedAt = mobileIsoTimestampNow()
        val enqueuedAt = System.currentTimeMillis()
        // The local id is the file name, so the photo and the queue entry share one key, and the
        // no-backup directory keeps selfies out of Android Auto Backup.
        val file = File(context.noBackupFilesDir, "attendance-queue/$localId.jpg")
        file.parentFile?.mkdirs()
        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        }
        val item = AttendanceQueueItem(
            localId = localId,
            attendanceType = attendanceType,
            attendanceMode = attendanceMode,
            photoPath = file.absolutePath,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            provider = location.provider,
            isMock = location.isMock,
            deviceRecordedAt = recordedAt,
            createdAtEpochMs = enqueuedAt,
            createdAtLocal = recordedAt,
            retryCount = 0,
            lastError = "",
            status = "pending",
            identityKey = identityKey,
        )
        save(items() + item)
        return item
    }

    fun itemsFor(identityKey: String): List<AttendanceQueueItem> =
        items().filter { it.identityKey == identityKey }

    fun markSending(localId: String) = update(localId) { it.copy(status = "sending", lastError = "") }

    /**
     * Each failure raises retryCount by one, so a second failure turns 1 into 2, and it replaces
     * the previous error text.
     */
    fun markFailed(localId: String, error: String) = update(localId) {
        it.copy(status = "failed", retryCount = it.retryCount + 1, lastError = error)
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites it, and the photo is kept on disk
     * when deletePhoto is false.
     */
    fun remove(localId: String, deletePhoto: Boolean) {
        val current = items()
        val item = current.firstOrNull { it.localId == localId }
        if (item != null && deletePhoto) File(item.photoPath).delete()
        save(current.filterNot { it.localId == localId })
    }

    /**
     * Reads the raw array directly rather than through items(), which calls this method, and
     * deletes each expired entry's photo before dropping the entry.
     */
    fun purgeExpired() {
        val array = runCatching { JSONArray(preferences.getString(KEY_ITEMS, "[]").orEmpty()) }
            .getOrElse { JSONArray() }
        val active = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)?.let { AttendanceQueueItem.fromJson(it) } ?: continue
                if (AttendancePolicy.isQueueExpired(item.createdAtEpochMs)) {
                    File(item.photoPath).delete()
                } else {
                    add(item)
                }
            }
        }
        save(active)
    }

    private fun update(localId: String, transform: (AttendanceQueueItem) -> AttendanceQueueItem) {
        save(items().map { if (it.localId == localId) transform(it) else it })
    }

    private fun save(items: List<AttendanceQueueItem>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an items() call that follows already sees the change.
        preferences.edit()
            .putString(KEY_ITEMS, JSONArray().apply { items.forEach { put(it.toJson()) } }.toString())
            .apply()
    }

    private companion object {
        const val KEY_ITEMS = "items"
    }
}
