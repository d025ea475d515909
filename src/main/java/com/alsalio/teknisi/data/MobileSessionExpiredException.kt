/*
 * Thrown on status 401 or 419, after the cached bootstrap has been cleared.
 */
package com.alsalio.teknisi.data

class MobileSessionExpiredException(
    statusCode: Int,
    message: String,
) : MobileApiException(message, statusCode, message)
