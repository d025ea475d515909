/*
 * Stores app actions taken offline and replays them against the mobile API once a verified session
 * exists. Enqueue stamps each item with the current session identity and a capability derived from
 * its action type. A sync pass walks the session's pending items, checks owner and user, then
 * checks identity key, capability version and permission. It sends each allowed item, plus an
 * optional follow-up call, and drops it from the queue only after both succeed. Blocked items are
 * flagged; failed items stay queued with an error.
 */
package com.alsalio.teknisi.data

import java.io.File
import java.io.IOException
import org.json.JSONObject

class OfflineQueueRepository(
    private val mobileApiClient: MobileApiClient,
    private val queue: OfflineActionQueue
) {
    /**
     * Throws IllegalStateException when no session identity is available, so nothing is ever
     * queued without an owner key and a capability version.
     */
    fun enqueue(
        action: String,
        endpoint: String,
        method: String,
        payload: JSONObject,
        clientRequestId: String = "",
        ktpPhotoPath: String = "",
        housePhotoPath: String = "",
        followUpEndpoint: String = "",
        lastError: String = ""
    ): OfflineActionQueueItem {
        val identity = mobileApiClient.sessionIdentity()
            ?: throw IllegalStateException("Session terverifikasi diperlukan untuk menyimpan aksi offline.")
        return queue.enqueue(
            action,
            endpoint,
            method,
            payload,
            identity,
            requiredCapability(action),
            clientRequestId,
            ktpPhotoPath,
            housePhotoPath,
            followUpEndpoint,
            lastError
        )
    }

    /**
     * Returns an empty list when there is no session identity, without touching the queue.
     */
    fun pendingItems(): List<OfflineActionQueueItem> {
        val identity = mobileApiClient.sessionIdentity() ?: return emptyList()
        return queue.itemsFor(identity.key)
    }
    fun remove(localId: String) = queue.remove(localId)

    fun sync(): OfflineQueueSyncResult {
        val session = mobileApiClient.sessionIdentity()
        // Both a cookie and an identity are needed. Otherwise no request is made and both counts
        // come back as zero.
        if (!mobileApiClient.hasActiveCookie() || session == null) {
            return OfflineQueueSyncResult(
                message = "Queue aksi mobile tersimpan. Login ulang dibutuhkan untuk sinkronisasi.",
                sentCount = 0,
                pendingCount = 0
            )
        }

        var sent = 0
        queue.pendingItemsFor(session.key).forEach { item ->
            if (!matchesMobileIdentity(item.ownerId, item.userId, session)) return@forEach
            when (evaluateOfflineActionAuthorization(
                item.identityKey,
                session.key,
                item.capabilityVersion,
                session.capabilityVersion,
                item.requiredCapability,
                mobileApiClient.hasCapability(item.requiredCapability)
            )) {
                // The item is flagged with its capability, or a fallback label when the capability
                // is blank, and is not sent on this pass.
                OfflineActionAuthorization.BlockedPermission -> {
                    queue.markBlockedPermission(
                        item.localId,
                        item.requiredCapability.ifBlank { "tidak dikenal" }
                    )
                    return@forEach
                }
                // Mismatched or not yet bootstrapped items are left in the queue unchanged so a
                // later session can send them.
                OfflineActionAuthorization.IdentityMismatch -> return@forEach
                OfflineActionAuthorization.BootstrapRequired -> return@forEach
                OfflineActionAuthorization.Allowed -> Unit
            }
            // Removal comes after both the main send and the follow-up, so any exception leaves
            // the item queued with a message. Network errors get a fixed text; other errors keep
            // their own message.
            try {
                val response = send(item)
                sendFollowUp(item, response)
                queue.remove(item.localId)
                sent++
            } catch (_: IOException) {
                queue.markFailed(item.localId, "Jaringan belum stabil.")
            } catch (error: Exception) {
                queue.markFailed(item.localId, error.message ?: "Gagal mengirim aksi tertunda.")
            }
        }
        // Counted after the pass, so it covers every item still listed for this session, including
        // blocked and failed ones.
        val pendingCount = queue.itemsFor(session.key).size
        return OfflineQueueSyncResult(
            message = if (sent > 0) "$sent aksi mobile tertunda berhasil terkirim." else "Tidak ada aksi mobile tertunda yang terkirim.",
            sentCount = sent,
            pendingCount = pendingCount
        )
    }

    /**
     * Photo paths that are blank or point to missing files are skipped. If at least one photo
     * exists, the item goes as multipart; otherwise as JSON, with the method matched
     * case-insensitively.
     */
    private fun send(item: OfflineActionQueueItem): JSONObject {
        val files = linkedMapOf<String, File>()
        item.ktpPhotoPath.takeIf { it.isNotBlank() }?.let { path -> File(path).takeIf(File::exists)?.let { files["ktp_image"] = it } }
        item.housePhotoPath.takeIf { it.isNotBlank() }?.let { path -> File(path).takeIf(File::exists)?.let { files["house_image"] = it } }
        if (files.isNotEmpty()) return mobileApiClient.multipart(item.endpoint, item.method, item.payload, files)
        return when (item.method.uppercase()) {
            "POST" -> mobileApiClient.post(item.endpoint, item.payload)
            "PUT" -> mobileApiClient.put(item.endpoint, item.payload)
            else -> throw IllegalStateException("Method queue ${item.method} belum didukung.")
        }
    }

    /**
     * Reads data.id from the main response, with a missing value read as 0. For example, id 42
     * turns "/x/{id}/submit" into "/x/42/submit". A missing or non-positive id throws, and sync
     * then marks the item failed.
     */
    private fun sendFollowUp(item: OfflineActionQueueItem, response: JSONObject) {
        if (item.followUpEndpoint.isBlank()) return
        val id = response.optJSONObject("data")?.optLong("id") ?: 0L
        if (id <= 0L) throw IllegalStateException("ID pendaftaran hasil sinkronisasi tidak tersedia.")
        mobileApiClient.post(item.followUpEndpoint.replace("{id}", id.toString()), JSONObject())
    }

    /**
     * An unknown action maps to a blank capability, which the authorization check always blocks.
     */
    private fun requiredCapability(action: String): String = when (action) {
        OfflineActionType.WorkLogSave -> "work.submit_daily_report"
        OfflineActionType.RegistrationDraftSave -> "registration.can_create_draft"
        OfflineActionType.RegistrationSubmitHelpdesk -> "registration.can_submit_helpdesk"
        OfflineActionType.TicketUpdate -> "work.update_assigned_tickets"
        OfflineActionType.FieldWorkUpdate -> "work.update_assigned_field_work"
        OfflineActionType.InventoryConsume -> "inventory.consume"
        OfflineActionType.InventoryReturn -> "inventory.return"
        else -> ""
    }
}

fun matchesMobileIdentity(ownerId: Int, userId: Int, identity: MobileSessionIdentity): Boolean =
    ownerId == identity.ownerId && userId == identity.userId

fun evaluateOfflineActionAuthorization(
    queuedIdentityKey: String,
    currentIdentityKey: String?,
    queuedCapabilityVersion: String,
    currentCapabilityVersion: String?,
    requiredCapability: String,
    hasCurrentCapability: Boolean
): OfflineActionAuthorization {
    // Without a loaded identity and capability version the session must be bootstrapped first.
    if (currentIdentityKey.isNullOrBlank() || currentCapabilityVersion.isNullOrBlank()) {
        return OfflineActionAuthorization.BootstrapRequired
    }
    if (queuedIdentityKey != currentIdentityKey) {
        return OfflineActionAuthorization.IdentityMismatch
    }
    return if (requiredCapability.isNotBlank() && hasCurrentCapability) {
        OfflineActionAuthorization.Allowed
    } else {
        OfflineActionAuthorization.BlockedPermission
    }
}
