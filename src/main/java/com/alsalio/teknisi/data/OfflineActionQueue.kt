/*
 * Stores offline actions as one JSON array under "items" in a private SharedPreferences file. Each
 * change reads the whole list, transforms it and writes it back. On construction, entries from an
 * older registration queue are copied in, guarded by a flag so the copy happens once. Each item
 * carries the owner and user ids, identity key and capability version, so callers filter by
 * identityKey and status. Removing an item also deletes its photo files.
 */
package com.alsalio.teknisi.data

import android.content.Context
import com.alsalio.teknisi.domain.mobileIsoTimestampNow
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class OfflineActionQueue(context: Context) {
    private val preferences = context.getSharedPreferences("alsalio_offline_action_queue", Context.MODE_PRIVATE)
    private val legacyRegistrationPreferences = context.getSharedPreferences(
        "customer_registration_queue",
        Context.MODE_PRIVATE,
    )

    /**
     * This runs on every construction, but the flag check makes the migration happen once per
     * install.
     */
    init {
        migrateLegacyRegistrationQueue()
    }

    fun items(): List<OfflineActionQueueItem> {
        // Corrupt stored JSON yields an empty list instead of an exception. A null string becomes
        // "", which fails to parse and is caught the same way.
        val array = runCatching {
            JSONArray(preferences.getString("items", "[]") ?: "")
        }.getOrDefault(JSONArray())
        val result = mutableListOf<OfflineActionQueueItem>()
        for (index in 0 until array.length()) {
            // Entries that are not JSON objects are skipped silently.
            val item = array.optJSONObject(index) ?: continue
            result += OfflineActionQueueItem.fromJson(item)
        }
        return result
    }

    fun enqueue(
        action: String,
        endpoint: String,
        method: String,
        payload: JSONObject,
        identity: MobileSessionIdentity,
        requiredCapability: String,
        clientRequestId: String = "",
        ktpPhotoPath: String = "",
        housePhotoPath: String = "",
        followUpEndpoint: String = "",
        lastError: String = "",
    ): OfflineActionQueueItem {
        // Both checks throw IllegalArgumentException before anything is saved. An unsupported
        // action or a blank identity key therefore never reaches storage.
        require(action in OfflineActionType.supported) { "Aksi offline $action belum didukung." }
        require(identity.key.isNotBlank()) { "Identitas session diperlukan untuk menyimpan aksi offline." }
        // The method is uppercased, so "post" is stored as "POST". New items start with retryCount
        // 0 and a fresh random localId.
        val item = OfflineActionQueueItem(
            localId = UUID.randomUUID().toString(),
            action = action,
            endpoint = endpoint,
            method = method.uppercase(),
            payload = payload,
            createdAt = mobileIsoTimestampNow(),
            retryCount = 0,
            lastError = lastError,
            userId = identity.userId,
            ownerId = identity.ownerId,
            identityKey = identity.key,
            capabilityVersion = identity.capabilityVersion,
            requiredCapability = requiredCapability,
            clientRequestId = clientRequestId,
            ktpPhotoPath = ktpPhotoPath,
            housePhotoPath = housePhotoPath,
            followUpEndpoint = followUpEndpoint,
        )
        // Appending keeps the stored order the same as the enqueue order.
        save(items() + item)
        return item
    }

    /**
     * An unknown localId rewrites the list unchanged. The status is untouched, so a failed item
     * stays pending and only its retryCount grows.
     */
    fun markFailed(localId: String, error: String) {
        save(items().map { item ->
            if (item.localId == localId) {
                item.copy(retryCount = item.retryCount + 1, lastError = error)
            } else {
                item
            }
        })
    }

    /**
     * The status moves away from Pending, so pendingItemsFor stops returning this item. retryCount
     * is not changed.
     */
    fun markBlockedPermission(localId: String, capability: String) {
        save(items().map { item ->
            if (item.localId == localId) {
                item.copy(
                    lastError = "Akses $capability sudah dicabut.",
                    status = OfflineActionStatus.BlockedPermission,
                )
            } else {
                item
            }
        })
    }

    fun remove(localId: String) {
        // Files are deleted before the entry is dropped from the list. An unknown localId deletes
        // nothing and saves the list unchanged.
        items().firstOrNull { it.localId == localId }?.deleteAttachments()
        save(items().filterNot { it.localId == localId })
    }

    fun itemsFor(identityKey: String): List<OfflineActionQueueItem> =
        items().filter { it.identityKey == identityKey }

    fun pendingItemsFor(identityKey: String): List<OfflineActionQueueItem> =
        itemsFor(identityKey).filter { it.status == OfflineActionStatus.Pending }

    private fun save(items: List<OfflineActionQueueItem>) {
        val array = JSONArray()
        items.forEach { item -> array.put(item.toJson()) }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString("items", array.toString()).apply()
    }

    private fun migrateLegacyRegistrationQueue() {
        if (legacyRegistrationPreferences.getBoolean(LEGACY_MIGRATION_FLAG, false)) return
        val legacyArray = runCatching {
            JSONArray(legacyRegistrationPreferences.getString("items", "[]"))
        }.getOrDefault(JSONArray())
        // With nothing to migrate, only the flag is set and the new queue is left alone.
        if (legacyArray.length() == 0) {
            legacyRegistrationPreferences.edit().putBoolean(LEGACY_MIGRATION_FLAG, true).apply()
            return
        }
        val migrated = mutableListOf<OfflineActionQueueItem>()
        for (index in 0 until legacyArray.length()) {
            val item = legacyArray.optJSONObject(index) ?: continue
            // If identity_key is missing, it is rebuilt from user_key.
            val identityKey = item.optString("identity_key").ifBlank {
                normalizedLegacyIdentityKey(item.optString("user_key"))
            }
            // Entries whose key is not two positive ids are dropped. For key "7:12", ownerId
            // defaults to 7 and userId to 12 when the explicit fields are absent.
            val identityIds = mobileIdentityIds(identityKey) ?: continue
            // This one flag chooses both the required capability and whether a submit-helpdesk
            // follow-up endpoint is set.
            val submitHelpdesk = item.optBoolean("submit_helpdesk_after_save")
            migrated += OfflineActionQueueItem(
                localId = item.optString("local_id").ifBlank { UUID.randomUUID().toString() },
                action = OfflineActionType.RegistrationDraftSave,
                endpoint = item.optString("endpoint", "/mobile/customer-registrations"),
                method = item.optString("method", "POST"),
                payload = item.optJSONObject("payload") ?: JSONObject(),
                createdAt = item.optString("created_at").ifBlank {
                    // If both timestamps are missing, optLong gives 0, so createdAt becomes "0".
                    item.optLong("created_at_local").toString()
                },
                retryCount = item.optInt("retry_count"),
                lastError = item.optString("last_error"),
                userId = item.optInt("user_id", identityIds.second),
                ownerId = item.optInt("owner_id", identityIds.first),
                identityKey = identityKey,
                capabilityVersion = item.optString("capability_version"),
                requiredCapability = if (submitHelpdesk) {
                    "registration.can_submit_helpdesk"
                } else {
                    "registration.can_create_draft"
                },
                clientRequestId = item.optString("client_request_id").ifBlank {
                    // Falls back to the id stored inside the payload, or "" if there is none.
                    item.optJSONObject("payload")?.optString("client_request_id").orEmpty()
                },
                ktpPhotoPath = item.optString("ktp_photo_path"),
                housePhotoPath = item.optString("house_photo_path"),
                followUpEndpoint = if (submitHelpdesk) {
                    "/mobile/customer-registrations/{id}/submit-helpdesk"
                } else {
                    ""
                },
                status = item.optString("status", OfflineActionStatus.Pending),
            )
        }
        // distinctBy keeps the first occurrence, so an existing item wins over a migrated one with
        // the same localId. The legacy items are removed and the flag is set only after this save.
        save((items() + migrated).distinctBy { it.localId })
        legacyRegistrationPreferences.edit()
            .remove("items")
            .putBoolean(LEGACY_MIGRATION_FLAG, true)
            .apply()
    }

    private companion object {
        const val LEGACY_MIGRATION_FLAG = "migrated_to_offline_action_queue"
    }
}

// Parses an "ownerId:userId" key; both ids must be positive.
fun mobileIdentityIds(identityKey: String): Pair<Int, Int>? {
    val parts = identityKey.split(':')
    if (parts.size != 2) return null
    // "3:9" gives (3, 9). "3:0", "x:9" and "3:9:1" each give null. The first element is the owner
    // id.
    val ownerId = parts[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
    val userId = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
    return ownerId to userId
}

/**
 * Keeps only the first two segments without checking them: "4:11:abc" gives "4:11", and "4" gives
 * "". mobileIdentityIds validates the result later.
 */
fun normalizedLegacyIdentityKey(userKey: String): String {
    val parts = userKey.split(':')
    if (parts.size < 2) return ""
    return "${parts[0]}:${parts[1]}"
}

/**
 * Blank paths are skipped. A failed or throwing delete is ignored, so missing files do not stop
 * removal.
 */
fun OfflineActionQueueItem.deleteAttachments() {
    listOf(ktpPhotoPath, housePhotoPath)
        .filter { it.isNotBlank() }
        .forEach { runCatching { File(it).delete() } }
}
