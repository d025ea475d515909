/*
 * Holds one queued offline request and turns it into and back from a JSONObject with snake_case
 * keys. toJson writes every field, and fromJson reads them back with defaults so that older or
 * partial entries still load. When an entry lacks user_id or owner_id, fromJson takes them from
 * the pair mobileIdentityIds gives for the identity key. A missing client_request_id is read from
 * inside the payload instead.
 */
package com.alsalio.teknisi.data

import java.util.UUID
import org.json.JSONObject

data class OfflineActionQueueItem(
    val localId: String,
    val action: String,
    val endpoint: String,
    val method: String,
    val payload: JSONObject,
    val createdAt: String,
    val retryCount: Int,
    val lastError: String,
    val userId: Int,
    val ownerId: Int,
    val identityKey: String,
    val capabilityVersion: String,
    val requiredCapability: String,
    val clientRequestId: String = "",
    val ktpPhotoPath: String = "",
    val housePhotoPath: String = "",
    val followUpEndpoint: String = "",
    val status: String = OfflineActionStatus.Pending
) {
    /**
     * The payload goes in as a nested object, not as a string, so fromJson's optJSONObject can
     * read it back.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("local_id", localId)
            .put("action", action)
            .put("endpoint", endpoint)
            .put("method", method)
            .put("payload", payload)
            .put("created_at", createdAt)
            .put("retry_count", retryCount)
            .put("last_error", lastError)
            .put("user_id", userId)
            .put("owner_id", ownerId)
            .put("identity_key", identityKey)
            .put("capability_version", capabilityVersion)
            .put("required_capability", requiredCapability)
            .put("client_request_id", clientRequestId)
            .put("ktp_photo_path", ktpPhotoPath)
            .put("house_photo_path", housePhotoPath)
            .put("follow_up_endpoint", followUpEndpoint)
            .put("status", status)
    }

    companion object {
        /**
         * Keys that are absent come back as empty strings or the defaults given here, so a bare {}
         * still yields an item.
         */
        fun fromJson(json: JSONObject): OfflineActionQueueItem {
            val identityKey = json.optString("identity_key")
            // This nullable pair is only used when the numeric id keys are missing: first goes to
            // ownerId, second to userId, and both fall back to 0 if it is null.
            val legacyIds = mobileIdentityIds(identityKey)
            return OfflineActionQueueItem(
                localId = json.optString("local_id").ifBlank { UUID.randomUUID().toString() },
                action = json.optString("action"),
                endpoint = json.optString("endpoint"),
                method = json.optString("method", "POST"),
                payload = json.optJSONObject("payload") ?: JSONObject(),
                createdAt = json.optString("created_at"),
                retryCount = json.optInt("retry_count", 0),
                lastError = json.optString("last_error"),
                userId = json.optInt("user_id", legacyIds?.second ?: 0),
                ownerId = json.optInt("owner_id", legacyIds?.first ?: 0),
                identityKey = identityKey,
                capabilityVersion = json.optString("capability_version"),
                requiredCapability = json.optString("required_capability"),
                clientRequestId = json.optString("client_request_id").ifBlank {
                    // If the payload is also missing, or lacks the key, the id ends up as an empty
                    // string.
                    json.optJSONObject("payload")?.optString("client_request_id").orEmpty()
                },
                ktpPhotoPath = json.optString("ktp_photo_path"),
                housePhotoPath = json.optString("house_photo_path"),
                followUpEndpoint = json.optString("follow_up_endpoint"),
                status = json.optString("status", OfflineActionStatus.Pending)
            )
        }
    }
}
