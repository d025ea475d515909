/*
 * Base IOException for API failures, carrying the HTTP status and the server's text.
 */
package com.alsalio.teknisi.data

import java.io.IOException

sealed class MobileApiException(
    message: String,
    val statusCode: Int,
    val serverMessage: String,
) : IOException(message)
