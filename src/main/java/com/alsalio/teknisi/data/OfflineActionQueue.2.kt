package com.alsalio.teknisi.data

import java.io.File

// Parses an "ownerId:userId" key; both ids must be positive.
fun mobileIdentityIds(identityKey: String): Pair<Int, Int>? {
    val parts = identityKey.split(':')
    if (parts.size != 2) return null
    val ownerId = parts[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
    val userId = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
    return ownerId to userId
}

fun normalizedLegacyIdentityKey(userKey: String): String {
    val parts = userKey.split(':')
    if (parts.size < 2) return ""
    val mobileUserId = parts[1]
    return "${parts[0]}:$mobileUserId"
}

fun OfflineActionQueueItem.deleteAttachments() {
    listOf(ktpPhotoPath, housePhotoPath)
        .filter { it.isNotBlank() }
        .forEach { runCatching { File(it).delete() } }
}
