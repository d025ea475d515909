/*
 * A validation error tied to HTTP 422, reusing the message as the server message.
 */
package com.alsalio.teknisi.data

class MobileValidationException(message: String) : MobileApiException(
    message = message,
    statusCode = 422,
    serverMessage = message,
)
