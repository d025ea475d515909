/*
 * Thrown for non-2xx statuses other than 401, 403, 419 and 422.
 */
package com.alsalio.teknisi.data

class MobileHttpException(
    statusCode: Int,
    message: String,
) : MobileApiException(message, statusCode, message)
