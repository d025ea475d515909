/*
 * Reads registration capability flags from a JSON object, and any flag that is not set stays
 * false.
 */
package com.alsalio.teknisi.ui

import org.json.JSONObject

/**
 * Every flag defaults to false, so a bare instance grants nothing.
 */
data class RegistrationCapabilities(
    val canCreateDraft: Boolean = false,
    val canSubmitHelpdesk: Boolean = false,
    val canSubmitFinance: Boolean = false,
    val canManageOltAssignment: Boolean = false,
    val canInputOntSerial: Boolean = false,
    val canManageCustomerBilling: Boolean = false,
    val canEditLoginCredentials: Boolean = false,
    val supportsStaticWirelessRegistration: Boolean = false,
) {
    companion object {
        fun fromJson(json: JSONObject?): RegistrationCapabilities {
            // A null object gives the same all-false flags as the no-argument constructor.
            if (json == null) return RegistrationCapabilities()
            // optBoolean gives false for a missing key and for values it cannot read as a boolean.
            // It accepts real booleans and the strings "true" or "false" in any case. So
            // {"can_create_draft": "TRUE"} sets canCreateDraft, while the value 1 leaves it false.
            // Keys not listed here are ignored.
            return RegistrationCapabilities(
                canCreateDraft = json.optBoolean("can_create_draft", false),
                canSubmitHelpdesk = json.optBoolean("can_submit_helpdesk", false),
                canSubmitFinance = json.optBoolean("can_submit_finance", false),
                canManageOltAssignment = json.optBoolean("can_manage_olt_assignment", false),
                canInputOntSerial = json.optBoolean("can_input_ont_serial", false),
                canManageCustomerBilling = json.optBoolean("can_manage_customer_billing", false),
                canEditLoginCredentials = json.optBoolean("can_edit_login_credentials", false),
                supportsStaticWirelessRegistration = json.optBoolean("supports_static_wireless_registration", false),
            )
        }
    }
}
