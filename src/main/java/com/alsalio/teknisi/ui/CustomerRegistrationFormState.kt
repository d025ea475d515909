/*
 * Keeps every field of a customer registration form as Compose observable state, so UI that reads
 * a field recomposes when it changes. reset prepares the form for a new customer, fillFromDraft
 * loads a saved draft JSON into the fields, and payload turns the fields back into the submit
 * JSON, with some keys sent only when RegistrationCapabilities allows them. dataStepError and
 * serviceStepError check required fields before the form moves on. Passwords are cleared when a
 * draft is loaded, so they are sent only if typed again.
 */
package com.alsalio.teknisi.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONObject

class CustomerRegistrationFormState {
    /**
     * Null means the form is not tied to a saved draft; fillFromDraft sets it only for a positive
     * draft id.
     */
    var id by mutableStateOf<Long?>(null)
    /**
     * Goes into every payload; reset makes a new one, while fillFromDraft keeps the draft's value
     * when it is non-blank, so resubmitting the same draft carries the same id.
     */
    var clientRequestId by mutableStateOf(UUID.randomUUID().toString())
    var customerName by mutableStateOf("")
    var phone by mutableStateOf("")
    var address by mutableStateOf("")
    var ktpAddress by mutableStateOf("")
    var houseImageUrl by mutableStateOf("")
    var nik by mutableStateOf("")
    var email by mutableStateOf("")
    var note by mutableStateOf("")
    var latitude by mutableStateOf("")
    var longitude by mutableStateOf("")
    var accuracy by mutableStateOf("")
    var locationCaptureMethod by mutableStateOf("")
    /**
     * Display text only: neither this nor isMockLocation is written by payload or loaded by
     * fillFromDraft.
     */
    var locationStatus by mutableStateOf("GPS pelanggan belum diambil.")
    var isMockLocation by mutableStateOf(false)
    var profileId by mutableStateOf("")
    var serviceType by mutableStateOf("pppoe")
    var paymentType by mutableStateOf("prepaid")
    /**
     * Held as text for input; payload converts it to a number, falling back to 1.
     */
    var billingCycle by mutableStateOf("1")
    var installationFee by mutableStateOf("")
    var metodeLogin by mutableStateOf("username_password")
    var username by mutableStateOf("")
    var pppPassword by mutableStateOf("")
    var clientAreaPassword by mutableStateOf("")
    /**
     * Visibility toggles for the password inputs, reset to hidden by reset but left as they are by
     * fillFromDraft.
     */
    var showPppPassword by mutableStateOf(false)
    var showClientAreaPassword by mutableStateOf(false)
    var odpId by mutableStateOf("")
    var odpPort by mutableStateOf("")
    var odpPop by mutableStateOf("")
    var ontSerial by mutableStateOf("")
    var oltConnectionId by mutableStateOf("")
    var ponInterface by mutableStateOf("")
    var onuId by mutableStateOf("")
    var oltAccessProfileId by mutableStateOf("")
    /**
     * Cleared by reset, but neither loaded from a draft nor sent in the payload.
     */
    var oltAccessProfileLabel by mutableStateOf("")
    var vlanProfile by mutableStateOf("")
    var vlanId by mutableStateOf("")

    /**
     * Blank service, payment or cycle defaults fall back to fixed values, but profileId is taken
     * as given, so a blank default leaves serviceStepError failing until a profile is picked.
     */
    fun reset(defaultProfileId: String, defaultServiceType: String, defaultPaymentType: String, defaultBillingCycle: String) {
        id = null
        clientRequestId = UUID.randomUUID().toString()
        customerName = ""; phone = ""; address = ""; ktpAddress = ""; houseImageUrl = ""; nik = ""; email = ""; note = ""
        latitude = ""; longitude = ""; accuracy = ""; locationCaptureMethod = ""; locationStatus = "GPS pelanggan belum diambil."; isMockLocation = false
        profileId = defaultProfileId
        serviceType = defaultServiceType.ifBlank { "pppoe" }
        paymentType = defaultPaymentType.ifBlank { "prepaid" }
        billingCycle = defaultBillingCycle.ifBlank { "1" }
        installationFee = ""; metodeLogin = "username_password"; username = ""; pppPassword = ""; clientAreaPassword = ""; showPppPassword = false; showClientAreaPassword = false
        odpId = ""; odpPort = ""; odpPop = ""; ontSerial = ""; oltConnectionId = ""; ponInterface = ""; onuId = ""; oltAccessProfileId = ""; oltAccessProfileLabel = ""; vlanProfile = ""; vlanId = ""
    }

    /**
     * Overwrites almost every field; paymentType and billingCycle keep their current values when
     * the draft has no such key, so calling reset first decides their fallback.
     */
    fun fillFromDraft(draft: JSONObject) {
        // optLong gives 0 for a missing id, so 0 or a negative id becomes null.
        id = draft.optLong("id").takeIf { it > 0 }
        clientRequestId = draft.optString("client_request_id").ifBlank { UUID.randomUUID().toString() }
        customerName = draft.nullableString("customer_name").orEmpty()
        phone = draft.nullableString("nomor_hp").orEmpty()
        address = draft.nullableString("alamat").orEmpty()
        ktpAddress = draft.nullableString("alamat_ktp").orEmpty()
        houseImageUrl = draft.nullableString("house_image_url").orEmpty()
        nik = draft.nullableString("nik").orEmpty()
        email = draft.nullableString("email").orEmpty()
        note = draft.nullableString("catatan").orEmpty()
        latitude = draft.nullableString("latitude").orEmpty()
        longitude = draft.nullableString("longitude").orEmpty()
        accuracy = draft.nullableString("location_accuracy_m").orEmpty()
        locationCaptureMethod = draft.nullableString("location_capture_method").orEmpty()
        // A missing profile object gives an empty string, while a profile object without a numeric
        // id gives "0".
        profileId = draft.optJSONObject("profile")?.optInt("id")?.toString().orEmpty()
        serviceType = draft.nullableString("tipe_service") ?: "pppoe"
        paymentType = draft.nullableString("tipe_pembayaran") ?: paymentType
        billingCycle = draft.nullableString("billing_cycle_months") ?: billingCycle
        installationFee = draft.nullableString("biaya_instalasi").orEmpty()
        metodeLogin = draft.nullableString("metode_login") ?: "username_password"
        username = draft.nullableString("username").orEmpty()
        // Passwords are never loaded from a draft; payload then leaves them out unless they are
        // typed again.
        pppPassword = ""; clientAreaPassword = ""
        odpId = draft.optJSONObject("odp")?.optInt("id")?.toString().orEmpty()
        odpPort = draft.nullableString("odp_port").orEmpty()
        odpPop = draft.nullableString("odp_pop").orEmpty()
        val assignment = draft.optJSONObject("olt_assignment")
        // Prefers the serial on the OLT assignment and falls back to pending_ont_serial_number
        // when the assignment is missing or its serial is blank.
        ontSerial = assignment?.nullableString("ont_serial_number").orEmpty().ifBlank { draft.nullableString("pending_ont_serial_number").orEmpty() }
        oltConnectionId = assignment?.optJSONObject("olt_connection")?.optInt("id")?.toString().orEmpty()
        ponInterface = assignment?.nullableString("pon_interface").orEmpty()
        onuId = assignment?.nullableString("onu_id").orEmpty()
        vlanProfile = assignment?.nullableString("vlan_profile_name").orEmpty()
        vlanId = assignment?.nullableString("vlan_id").orEmpty()
        oltAccessProfileId = assignment?.nullableString("access_profile_id").orEmpty()
    }

    /**
     * Text fields are trimmed before sending, except the two passwords, which go out exactly as
     * typed.
     */
    fun payload(capabilities: RegistrationCapabilities): JSONObject = JSONObject().apply {
        put("client_request_id", clientRequestId)
        put("customer_name", customerName.trim())
        put("nomor_hp", phone.trim())
        put("alamat", address.trim())
        put("alamat_ktp", ktpAddress.trim())
        put("nik", nik.trim())
        put("email", email.trim())
        put("catatan", note.trim())
        put("latitude", latitude.trim())
        put("longitude", longitude.trim())
        put("location_accuracy_m", accuracy.trim())
        // Method and timestamp are sent only when both coordinates are filled: latitude "-6.2"
        // with a blank longitude sends both as empty strings. Coordinates typed with no method are
        // sent as "manual".
        put("location_capture_method", if (latitude.isNotBlank() && longitude.isNotBlank()) locationCaptureMethod.ifBlank { "manual" } else "")
        // The timestamp is taken when the payload is built, not when the location was captured.
        put("location_captured_at", if (latitude.isNotBlank() && longitude.isNotBlank()) isoNowForRegistration() else "")
        put("tipe_service", serviceType.trim().ifBlank { "pppoe" })
        put("ppp_profile_id", profileId.trim())
        if (capabilities.canManageCustomerBilling) {
            put("tipe_pembayaran", paymentType.trim().ifBlank { "prepaid" })
            // " 3 " becomes 3, while "abc" or an empty field becomes 1.
            put("billing_cycle_months", billingCycle.trim().toIntOrNull() ?: 1)
            put("biaya_instalasi", installationFee.trim())
        }
        if (capabilities.canEditLoginCredentials) {
            put("metode_login", metodeLogin.trim().ifBlank { "username_password" })
            put("username", username.trim())
            if (pppPassword.isNotBlank()) put("ppp_password", pppPassword)
            if (clientAreaPassword.isNotBlank()) put("password_clientarea", clientAreaPassword)
        }
        // The same fixed values are sent on every payload, whatever the form holds.
        put("status_bayar", "belum_bayar")
        put("aksi_jatuh_tempo", "isolir")
        put("odp_id", odpId.trim())
        put("odp_port", odpPort.trim())
        put("odp_pop", odpPop.trim())
        // Needs both the capability and a non-blank serial; otherwise the key is left out.
        if (capabilities.canInputOntSerial && ontSerial.isNotBlank()) put("ont_serial_number", ontSerial.trim())
        if (capabilities.canManageOltAssignment) {
            putIfNotBlank("olt_connection_id", oltConnectionId)
            putIfNotBlank("olt_access_profile_id", oltAccessProfileId)
            putIfNotBlank("olt_pon_interface", ponInterface)
            putIfNotBlank("olt_onu_id", onuId)
            putIfNotBlank("olt_vlan_profile_name", vlanProfile)
            putIfNotBlank("olt_vlan_id", vlanId)
            // When OLT assignment is allowed, auto-provision is always sent as false.
            put("olt_auto_provision", false)
        }
    }

    /**
     * Checks run in order and return only the first missing field's message; null means all three
     * are filled.
     */
    fun dataStepError(): String? = when {
        customerName.isBlank() -> "Nama pelanggan wajib diisi."
        phone.isBlank() -> "Nomor HP/WA wajib diisi."
        address.isBlank() -> "Alamat lengkap wajib diisi."
        else -> null
    }

    /**
     * Only the selected profile is required for the service step.
     */
    fun serviceStepError(): String? = if (profileId.isBlank()) "Paket/Profile wajib dipilih." else null

}
