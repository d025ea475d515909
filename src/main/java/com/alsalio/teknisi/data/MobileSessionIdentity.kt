/*
 * Cached session identity. Its key joins owner and user, so owner 7 and user 42 give "7:42".
 */
package com.alsalio.teknisi.data

data class MobileSessionIdentity(
    val userId: Int,
    val ownerId: Int,
    val capabilityVersion: String,
) {
    val key: String = "$ownerId:$userId"
}
