/*
 * Pure helpers that decide whether a registration action may be queued or a draft edited, and that
 * format network fields for display. The formatters prefix labels only to values that survive
 * normalization, and they fall back to an em dash when the joined text is blank.
 */
package com.alsalio.teknisi.ui

import com.alsalio.teknisi.data.OfflineActionStatus
import java.util.Locale

fun registrationQueueAuthorization(
    status: String?,
    canCreateDraft: Boolean,
    submitHelpdeskAfterSave: Boolean,
    canSubmitHelpdesk: Boolean,
): RegistrationQueueAuthorization = when {
    // An existing permission block takes priority, so a blocked action reports AlreadyBlocked even
    // if the capabilities would now allow it.
    status == OfflineActionStatus.BlockedPermission -> RegistrationQueueAuthorization.AlreadyBlocked
    // Draft permission is always required, while helpdesk permission matters only when submission
    // after save is requested.
    !canCreateDraft || (submitHelpdeskAfterSave && !canSubmitHelpdesk) -> {
        RegistrationQueueAuthorization.BlockedPermission
    }
    else -> RegistrationQueueAuthorization.Allowed
}

fun canEditRegistrationDraft(
    registrationStage: String?,
    serviceType: String?,
    capabilities: RegistrationCapabilities,
): Boolean {
    // Trimming and lowercasing let " Draft_Teknisi " match the set, and null becomes an empty
    // string, which is not an editable stage.
    val stage = registrationStage?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val service = serviceType?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // Static wireless registrations also need their dedicated capability, while other service
    // types need only draft permission.
    return capabilities.canCreateDraft &&
        stage in editableRegistrationStages &&
        (service != "static_wireless" || capabilities.supportsStaticWirelessRegistration)
}

fun formatOdpPort(odp: String?, port: String?): String {
    // Only the port is normalized here, and odp is passed on as given.
    val normalizedPort = port?.normalizedDisplayValue()?.let { "Port $it" }
    return joinDisplayParts(odp, normalizedPort)
        .ifBlank { "\u2014" }
}

fun formatPonOnu(pon: String?, onu: String?): String {
    val normalizedPon = pon?.normalizedDisplayValue()?.let { "PON $it" }
    val normalizedOnu = onu?.normalizedDisplayValue()?.let { "ONU $it" }
    return joinDisplayParts(normalizedPon, normalizedOnu)
        .ifBlank { "\u2014" }
}

fun formatVlan(profile: String?, vlan: String?): String {
    val normalizedVlan = vlan?.normalizedDisplayValue()?.let { "VLAN $it" }
    return joinDisplayParts(profile, normalizedVlan)
        .ifBlank { "\u2014" }
}

// Treats blank values and literal "null"/"undefined" as missing.
private fun String.normalizedDisplayValue(): String? = trim()
    .takeUnless { value ->
        value.isBlank() ||
            value.equals("null", ignoreCase = true) ||
            value.equals("undefined", ignoreCase = true)
    }

/**
 * The set is matched against lowercased input, so its entries must stay lowercase.
 */
private val editableRegistrationStages = setOf(
    "draft_teknisi",
    "waiting_helpdesk",
)
