/*
 * Registration wizard helpers for stepping back, adding optional JSON fields and stamping the
 * current time.
 */
package com.alsalio.teknisi.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The first step yields null, as ordinal minus one falls off the list.
 */
internal fun previousRegistrationStep(step: RegistrationStep): RegistrationStep? =
    RegistrationStep.entries.getOrNull(step.ordinal - 1)

internal fun JSONObject.putIfNotBlank(key: String, value: String) {
    if (value.isNotBlank()) put(key, value.trim())
}

internal fun isoNowForRegistration(): String {
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
}
