/*
 * Signals update failures with a message and an optional underlying cause.
 */
package com.alsalio.teknisi.data.update

class AppUpdateException(message: String, cause: Throwable? = null) : Exception(message, cause)
