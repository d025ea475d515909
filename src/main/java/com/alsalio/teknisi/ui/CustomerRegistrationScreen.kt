/*
 * Runs the customer registration tab as a state machine over RegistrationMode. List loads the
 * drafts and the pick options, Detail reloads one draft by id, and the two wizard modes walk
 * RegistrationStep over one CustomerRegistrationFormState. The loading happens in a LaunchedEffect
 * keyed on refreshKey, mode and listQuery, so changing mode or committing a search query is what
 * sends a request. Camera and location actions go through withPermission, which runs the action at
 * once or parks it until the permission dialog answers. A KTP photo is sent straight away for
 * server reading, and GPS, typed and map-picked coordinates all write the same form fields. Saving
 * is a POST or a PUT depending on whether the form has an id, and can chain straight into the
 * helpdesk submit.
 */
package com.alsalio.teknisi.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.alsalio.teknisi.RegistrationLocationListener
import com.alsalio.teknisi.captureRegistrationLocationFinish
import com.alsalio.teknisi.registrationLocationMessage
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base path for list, detail, OCR, save and submit requests; ids and sub-paths are appended to it.
 */
private const val REGISTRATIONS = "/mobile/customer-registrations"

/**
 * The registration tab: the signed-in user's drafts with a customer search, one draft's detail, and
 * the wizard that saves a draft (multipart when photos were taken) and, when chosen, submits it to
 * helpdesk. Every action is gated by [capabilities] from the bootstrap.
 */
@Composable
fun CustomerRegistrationScreen(
    refreshKey: Int,
    capabilities: RegistrationCapabilities,
    onRequestJson: (String, String, JSONObject?, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onRequestMultipart: (String, String, Map<String, String>, Map<String, File>, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onOpenPhone: (String) -> Unit,
    onOpenWhatsApp: (String) -> Unit,
    onCopyText: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // One form object for the whole tab; startWizard resets it, so values from an earlier wizard
    // never leak into a new one.
    val form = remember { CustomerRegistrationFormState() }
    var mode by remember { mutableStateOf(RegistrationMode.List) }
    var step by remember { mutableStateOf(RegistrationStep.Ktp) }
    var drafts by remember { mutableStateOf(emptyList<JSONObject>()) }
    // The list answer's "options": "defaults" for new drafts plus the pick lists "profiles",
    // "odps", "olt_connections" and "olt_access_profiles".
    var options by remember { mutableStateOf(JSONObject()) }
    // The draft shown in Detail; at first the list's copy, then replaced by the fetched detail or
    // by a saved or submitted draft.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var search by remember { mutableStateOf("") }
    // The query the list was last asked for: it follows the search only when blank or long enough.
    var listQuery by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var isBusy by remember { mutableStateOf(false) }
    // Photos taken in this wizard, by their multipart field ("ktp_image", "house_image").
    var photos by remember { mutableStateOf(emptyMap<String, File>()) }
    // The field the next camera result is stored under; takePhoto sets it just before launching
    // the camera.
    var photoField by remember { mutableStateOf("ktp_image") }
    // Toggled on the Review step; when true, a successful save goes straight on to the helpdesk
    // submit.
    var submitAfterSave by remember { mutableStateOf(false) }
    var showMap by remember { mutableStateOf(false) }
    // The action waiting for the permission dialog; a later withPermission call replaces it.
    var afterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }

    fun loadList() {
        // The query is captured before the request so the answer can be matched against the
        // current listQuery.
        val query = listQuery
        isBusy = true
        onRequestJson("$REGISTRATIONS?search=${URLEncoder.encode(query, "UTF-8")}", "GET", null) { ok, text, json ->
            // An answer to an older query is dropped: the newer one's request is still under way.
            if (query != listQuery) return@onRequestJson
            isBusy = false
            if (ok && json != null) {
                // A successful answer replaces both the drafts and the options; on failure both
                // keep their last values and only the message changes.
                drafts = json.optJSONArray("data").toJsonObjects()
                options = json.optJSONObject("options") ?: JSONObject()
            } else {
                message = text
            }
        }
    }

    fun loadDetail(id: Long) {
        // On failure, selected keeps the list's copy and the error text is shown.
        onRequestJson("$REGISTRATIONS/$id", "GET", null) { ok, text, json ->
            if (ok) json?.optJSONObject("data")?.let { selected = it } else message = text
        }
    }

    // Runs again on each change of its keys, so returning to List reloads drafts and entering
    // Detail refetches the selected draft; the wizard modes load nothing.
    LaunchedEffect(refreshKey, mode, listQuery) {
        when (mode) {
            RegistrationMode.List -> loadList()
            // Nothing loads when no draft is selected.
            RegistrationMode.Detail -> selected?.optLong("id")?.let(::loadDetail)
            else -> Unit
        }
    }

    fun show(newMode: RegistrationMode) {
        // Clearing the message keeps an old error from showing on the next screen.
        message = ""
        mode = newMode
    }

    fun startWizard(draft: JSONObject?) {
        val defaults = options.optJSONObject("defaults") ?: JSONObject()
        // The form is reset to the server defaults first, so an edited draft's own values then
        // overwrite them through fillFromDraft.
        form.reset(defaults.optString("profile_id"), defaults.optString("service_type"), defaults.optString("payment_type"), defaults.optString("billing_cycle"))
        draft?.let(form::fillFromDraft)
        // Photos are cleared on every start, so files from an earlier wizard are never uploaded
        // with another draft.
        photos = emptyMap()
        submitAfterSave = false
        showMap = false
        step = RegistrationStep.Ktp
        show(if (draft == null) RegistrationMode.WizardCreate else RegistrationMode.WizardEdit)
    }

    fun readKtp(file: File) {
        isBusy = true
        message = "Membaca KTP..."
        // The KTP file goes as the only part, with no text fields.
        onRequestMultipart("$REGISTRATIONS/ktp-ocr", "POST", emptyMap(), mapOf("ktp_image" to file)) { ok, text, json ->
            isBusy = false
            // The server's text is shown whether or not the reading succeeded.
            message = text
            val data = json?.optJSONObject("data")
            if (ok && data != null) {
                // Each field is written only when nullableString gives a value, so fields the
                // server left out keep what the user typed.
                data.nullableString("nik")?.let { form.nik = it }
                data.nullableString("customer_name")?.let { form.customerName = it }
                data.nullableString("alamat_ktp")?.let { form.ktpAddress = it }
            }
        }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) return@rememberLauncherForActivityResult
        // One cache file per field, so a retake overwrites the earlier file and the map entry for
        // that field.
        val file = File(context.cacheDir, "registration_$photoField.jpg")
        // The image is stored as JPEG at quality 90 before upload.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        photos = photos + (photoField to file)
        // A KTP photo triggers server reading at once; a house photo is only kept for the save.
        if (photoField == "ktp_image") readKtp(file) else message = "Foto rumah siap dikirim."
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) afterPermission?.invoke() else message = "Izin ditolak. Aktifkan izin kamera atau lokasi di pengaturan."
    }
    fun withPermission(name: String, action: () -> Unit) {
        // Returning action() runs the action at once when the permission is already held, with no
        // dialog and no parked action.
        if (ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED) return action()
        afterPermission = action
        // The launcher callback above runs the parked action only on a grant.
        permission.launch(name)
    }
    fun takePhoto(field: String) = withPermission(Manifest.permission.CAMERA) {
        // The field is set inside the permitted action so it matches the camera launch that
        // follows.
        photoField = field
        camera.launch(null)
    }
    fun setPoint(latitude: Double, longitude: Double, method: String, status: String) {
        // Locale.US keeps a dot as the decimal separator on every device, and seven decimals are
        // kept; for example -6.2 becomes "-6.2000000".
        form.latitude = String.format(Locale.US, "%.7f", latitude)
        form.longitude = String.format(Locale.US, "%.7f", longitude)
        form.locationCaptureMethod = method
        form.locationStatus = status
    }
    fun captureGps() = withPermission(Manifest.permission.ACCESS_FINE_LOCATION) {
        form.locationStatus = "Mencari lokasi GPS pelanggan..."
        // Snapshot of the point before the capture starts, used to tell whether the user changed
        // it meanwhile.
        val startPoint = form.latitude to form.longitude
        captureRegistrationLocation(context) { text, location ->
            // A point typed or picked on the map while the capture waited stays as it is.
            if (form.latitude to form.longitude != startPoint) return@captureRegistrationLocation
            // Status text is shown even when no position came, so the user sees a timeout or a
            // disabled-GPS message.
            form.locationStatus = text
            if (location != null) {
                setPoint(location.latitude, location.longitude, "gps", text)
                // Accuracy is stored in whole metres, truncated; a position without accuracy
                // leaves the field blank.
                form.accuracy = if (location.hasAccuracy()) location.accuracy.toInt().toString() else ""
            }
        }
    }

    fun submitHelpdesk(draft: JSONObject) {
        isBusy = true
        onRequestJson("$REGISTRATIONS/${draft.optLong("id")}/submit-helpdesk", "POST", null) { ok, text, json ->
            isBusy = false
            message = text
            // The server's draft is used only on success; otherwise the draft that was passed in
            // stays shown.
            selected = json?.optJSONObject("data")?.takeIf { ok } ?: draft
            // Both outcomes land on Detail, with the server's text in the banner.
            mode = RegistrationMode.Detail
        }
    }

    fun save() {
        // The payload is built by the form from the capabilities; photos travel separately.
        val payload = form.payload(capabilities)
        val id = form.id
        // A form without an id creates a draft with POST; one with an id updates it with PUT at
        // its own path.
        val path = if (id == null) REGISTRATIONS else "$REGISTRATIONS/$id"
        val method = if (id == null) "POST" else "PUT"
        val onSaved: (Boolean, String, JSONObject?) -> Unit = { ok, text, json ->
            isBusy = false
            message = text
            val draft = json?.optJSONObject("data")
            if (ok && draft != null) {
                // With the checkbox set, the saved draft is submitted at once and submitHelpdesk
                // moves to Detail; otherwise Detail opens directly.
                if (submitAfterSave) submitHelpdesk(draft) else {
                    selected = draft
                    mode = RegistrationMode.Detail
                }
            }
        }
        isBusy = true
        // Without photos the payload goes as a JSON body; with photos every payload value is sent
        // as its text form next to the files.
        if (photos.isEmpty()) onRequestJson(path, method, payload, onSaved)
        else onRequestMultipart(path, method, payload.keys().asSequence().associateWith { payload.get(it).toString() }, photos, onSaved)
    }

    fun next() {
        // Only the Data and Service steps are validated; the other steps always move on.
        val error = when (step) {
            RegistrationStep.Data -> form.dataStepError()
            RegistrationStep.Service -> form.serviceStepError()
            else -> null
        }
        message = error.orEmpty()
        // Steps advance in RegistrationStep declaration order; the button that calls next is not
        // shown on Review.
        if (error == null) step = RegistrationStep.entries[step.ordinal + 1]
    }

    fun back() {
        message = ""
        // From the first step, where previousRegistrationStep gives null, back leaves the wizard:
        // to Detail when editing, to List when creating.
        step = previousRegistrationStep(step) ?: return show(if (mode == RegistrationMode.WizardEdit) RegistrationMode.Detail else RegistrationMode.List)
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val draft = selected
        when {
            mode == RegistrationMode.List -> {
                AlsalioCard(highlighted = true) {
                    Text("Pendaftaran Pelanggan", color = AlsalioColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Draft pendaftaran pelanggan yang Anda buat.", color = AlsalioColors.textSecondary, fontSize = 12.sp)
                }
                AlsalioErrorBanner(message)
                // The create button appears only with the canCreateDraft capability.
                if (capabilities.canCreateDraft) AlsalioPrimaryButton("Pendaftaran Baru", enabled = !isBusy) { startWizard(null) }
                AlsalioTextField(search, {
                    search = it
                    // The box always shows what was typed, but the request query changes only when
                    // the text is blank or canRefreshCustomerSearch accepts it; the query is
                    // trimmed.
                    if (it.isBlank() || canRefreshCustomerSearch(it)) listQuery = it.trim()
                }, "Cari pelanggan")
                if (drafts.isEmpty()) {
                    AlsalioEmptyState("Belum ada pendaftaran", "Draft pendaftaran yang Anda simpan tampil di sini.")
                }
                drafts.forEach { item ->
                    AlsalioCard(Modifier.clickable {
                        selected = item
                        show(RegistrationMode.Detail)
                    }, compact = true) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.optString("customer_name"), color = AlsalioColors.textPrimary, fontWeight = FontWeight.Bold)
                                Text(joinDisplayParts(item.optString("nomor_hp"), item.optString("alamat")), color = AlsalioColors.textSecondary, fontSize = 12.sp)
                            }
                            StageChip(item)
                        }
                    }
                }
            }
            mode == RegistrationMode.Detail && draft != null -> {
                AlsalioSectionTitle("Detail Pendaftaran", "Kembali") { show(RegistrationMode.List) }
                AlsalioErrorBanner(message)
                RegistrationDetail(draft, onOpenPhone, onOpenWhatsApp) { label, value ->
                    onCopyText(label, value)
                    message = "$label disalin."
                }
                // Whether editing is allowed depends on the stage, the service type and the
                // capabilities, all judged by canEditRegistrationDraft.
                if (canEditRegistrationDraft(draft.optString("registration_stage"), draft.optString("tipe_service"), capabilities)) {
                    AlsalioPrimaryButton("Ubah Pendaftaran", enabled = !isBusy) { startWizard(draft) }
                }
                // Only drafts still in the stage "draft_teknisi" can be sent, and only with the
                // canSubmitHelpdesk capability.
                if (capabilities.canSubmitHelpdesk && draft.optString("registration_stage") == "draft_teknisi") {
                    AlsalioPrimaryButton("Kirim ke Helpdesk", enabled = !isBusy) { submitHelpdesk(draft) }
                }
            }
            mode == RegistrationMode.WizardCreate || mode == RegistrationMode.WizardEdit -> {
                AlsalioCard(highlighted = true) {
                    Text(
                        if (mode == RegistrationMode.WizardCreate) "Pendaftaran Baru" else "Ubah Pendaftaran",
                        color = AlsalioColors.textPrimary,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // Shows the 1-based step number out of the number of steps.
                    Text("Langkah ${step.ordinal + 1} dari ${RegistrationStep.entries.size}: ${step.label}", color = AlsalioColors.textSecondary, fontSize = 13.sp)
                }
                AlsalioErrorBanner(message, AlsalioChipTone.Warning)
                when (step) {
                    RegistrationStep.Ktp -> {
                        Text("Foto KTP pelanggan: NIK, nama dan alamat KTP diisi dari hasil bacaan server.", color = AlsalioColors.textSecondary, fontSize = 13.sp)
                        if ("ktp_image" in photos) Text("Foto KTP siap dikirim.", color = AlsalioColors.textPrimary)
                        AlsalioPrimaryButton("Foto KTP", enabled = !isBusy) { takePhoto("ktp_image") }
                    }
                    RegistrationStep.Data -> {
                        AlsalioTextField(form.customerName, { form.customerName = it }, "Nama pelanggan")
                        AlsalioTextField(form.phone, { form.phone = it }, "Nomor HP/WA")
                        AlsalioTextField(form.address, { form.address = it }, "Alamat lengkap", singleLine = false)
                        AlsalioTextField(form.nik, { form.nik = it }, "NIK")
                        AlsalioTextField(form.ktpAddress, { form.ktpAddress = it }, "Alamat KTP", singleLine = false)
                        AlsalioTextField(form.email, { form.email = it }, "Email")
                        AlsalioTextField(form.note, { form.note = it }, "Catatan", singleLine = false)
                    }
                    RegistrationStep.Location -> {
                        Text(form.locationStatus, color = AlsalioColors.textPrimary, fontSize = 13.sp)
                        AlsalioPrimaryButton("Ambil GPS", enabled = !isBusy) { captureGps() }
                        // Typing a coordinate marks the point as manual and clears the accuracy,
                        // since the value no longer comes from a GPS reading.
                        AlsalioTextField(form.latitude, {
                            form.latitude = it
                            form.locationCaptureMethod = "manual"
                            form.accuracy = ""
                        }, "Latitude")
                        AlsalioTextField(form.longitude, {
                            form.longitude = it
                            form.locationCaptureMethod = "manual"
                            form.accuracy = ""
                        }, "Longitude")
                        // The map can be opened only when both fields parse as numbers, but it can
                        // always be closed.
                        val hasPoint = form.latitude.toDoubleOrNull() != null && form.longitude.toDoubleOrNull() != null
                        AlsalioPrimaryButton(if (showMap) "Tutup Peta" else "Pilih di Peta", enabled = hasPoint || showMap) { showMap = !showMap }
                        if (showMap) {
                            // The map is centred on the form's point as text, "lat,lon".
                            MapPointPicker("${form.latitude},${form.longitude}") { latitude, longitude ->
                                setPoint(latitude, longitude, "map", "Titik lokasi dipilih di peta.")
                                form.accuracy = ""
                            }
                        }
                        if ("house_image" in photos) Text("Foto rumah siap dikirim.", color = AlsalioColors.textPrimary)
                        AlsalioPrimaryButton("Foto Rumah", enabled = !isBusy) { takePhoto("house_image") }
                    }
                    RegistrationStep.Service -> {
                        // The service type chips appear only when static wireless registration is
                        // supported; otherwise serviceType keeps its default or the draft's value.
                        if (capabilities.supportsStaticWirelessRegistration) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                listOf("pppoe" to "PPPoE", "static_wireless" to "Static Wireless").forEach { (type, label) ->
                                    FilterChip(form.serviceType == type, { form.serviceType = type }, { Text(label) })
                                }
                            }
                        }
                        // Only the id of the picked option is stored; names are looked up again on
                        // Review.
                        OptionPicker("Paket", options.optJSONArray("profiles"), form.profileId) { form.profileId = it.optString("id") }
                        if (capabilities.canManageCustomerBilling) {
                            AlsalioTextField(form.paymentType, { form.paymentType = it }, "Tipe pembayaran (prepaid/postpaid)")
                            AlsalioTextField(form.billingCycle, { form.billingCycle = it }, "Siklus tagihan (bulan)")
                            AlsalioTextField(form.installationFee, { form.installationFee = it }, "Biaya instalasi")
                        }
                        if (capabilities.canEditLoginCredentials) {
                            AlsalioTextField(form.username, { form.username = it }, "Username PPP")
                            SecretField(form.pppPassword, { form.pppPassword = it }, "Password PPP", form.showPppPassword) { form.showPppPassword = it }
                            SecretField(form.clientAreaPassword, { form.clientAreaPassword = it }, "Password client area", form.showClientAreaPassword) {
                                form.showClientAreaPassword = it
                            }
                        }
                    }
                    RegistrationStep.Technical -> {
                        OptionPicker("ODP", options.optJSONArray("odps"), form.odpId) { form.odpId = it.optString("id") }
                        AlsalioTextField(form.odpPort, { form.odpPort = it }, "Port ODP")
                        if (capabilities.canManageOltAssignment) {
                            OptionPicker("OLT", options.optJSONArray("olt_connections"), form.oltConnectionId) { form.oltConnectionId = it.optString("id") }
                            AlsalioTextField(form.ponInterface, { form.ponInterface = it }, "PON Interface")
                            AlsalioTextField(form.onuId, { form.onuId = it }, "ONU ID")
                            OptionPicker("Profil Akses OLT", options.optJSONArray("olt_access_profiles"), form.oltAccessProfileId) {
                                form.oltAccessProfileId = it.optString("id")
                                // The name is stored too, next to the id.
                                form.oltAccessProfileLabel = it.optString("name")
                            }
                            AlsalioTextField(form.vlanProfile, { form.vlanProfile = it }, "VLAN Profile")
                            AlsalioTextField(form.vlanId, { form.vlanId = it }, "VLAN ID")
                        }
                        if (capabilities.canInputOntSerial) AlsalioTextField(form.ontSerial, { form.ontSerial = it }, "Serial ONT")
                    }
                    RegistrationStep.Review -> {
                        // Looks up the option name by id; null when the list is missing or has no
                        // such id.
                        fun optionName(key: String, id: String) = options.optJSONArray(key).toJsonObjects().firstOrNull { it.optString("id") == id }?.optString("name")
                        AlsalioCard {
                            InfoRow("Nama pelanggan", form.customerName)
                            InfoRow("Nomor HP/WA", form.phone)
                            InfoRow("Alamat", form.address)
                            InfoRow("Koordinat", joinDisplayParts(form.latitude, form.longitude))
                            InfoRow("Paket", optionName("profiles", form.profileId).orEmpty())
                            InfoRow("ODP", formatOdpPort(optionName("odps", form.odpId), form.odpPort))
                            if (capabilities.canManageOltAssignment) {
                                InfoRow("PON/ONU", formatPonOnu(form.ponInterface, form.onuId))
                                InfoRow("VLAN", formatVlan(form.vlanProfile, form.vlanId))
                            }
                            InfoRow("Foto", joinDisplayParts(if ("ktp_image" in photos) "KTP" else null, if ("house_image" in photos) "Rumah" else null))
                        }
                        if (capabilities.canSubmitHelpdesk) {
                            // The whole row toggles the flag; the checkbox has no handler of its
                            // own.
                            Row(Modifier.fillMaxWidth().clickable { submitAfterSave = !submitAfterSave }, verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(submitAfterSave, null)
                                Text("Kirim ke helpdesk setelah disimpan", color = AlsalioColors.textPrimary)
                            }
                        }
                    }
                }
                // Review shows Save in place of Next, which keeps next from stepping past the last
                // step.
                if (step == RegistrationStep.Review) AlsalioPrimaryButton("Simpan Draft", enabled = !isBusy) { save() }
                else AlsalioPrimaryButton("Lanjut", enabled = !isBusy) { next() }
                TextButton(::back, Modifier.fillMaxWidth()) { Text("Kembali") }
            }
        }
    }
}

@Composable
private fun RegistrationDetail(
    draft: JSONObject,
    onOpenPhone: (String) -> Unit,
    onOpenWhatsApp: (String) -> Unit,
    onCopyText: (String, String) -> Unit,
) {
    // A missing number gives empty text, which hides the call, message and copy buttons.
    val phone = draft.nullableString("nomor_hp").orEmpty()
    val houseUrl = draft.nullableString("house_image_url").orEmpty()
    // Keyed on the URL, so a different draft starts without the previous house image.
    var house by remember(houseUrl) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(houseUrl) {
        // The image loads on the IO dispatcher; an empty URL loads nothing and no image is shown.
        if (houseUrl.isNotEmpty()) house = withContext(Dispatchers.IO) { loadHouseImageBitmap(houseUrl) }
    }
    // The OLT rows show only when the draft has an "olt_assignment" object.
    val olt = draft.optJSONObject("olt_assignment")
    AlsalioCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(draft.optString("customer_name"), Modifier.weight(1f), color = AlsalioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            StageChip(draft)
        }
        InfoRow("Nomor HP/WA", phone)
        if (phone.isNotEmpty()) {
            Row {
                TextButton({ onOpenPhone(phone) }) { Text("Telepon") }
                TextButton({ onOpenWhatsApp(phone) }) { Text("WhatsApp") }
                TextButton({ onCopyText("Nomor HP", phone) }) { Text("Salin") }
            }
        }
        InfoRow("Alamat", draft.nullableString("alamat").orEmpty())
        InfoRow("NIK", draft.nullableString("nik").orEmpty())
        InfoRow("Alamat KTP", draft.nullableString("alamat_ktp").orEmpty())
        InfoRow("Email", draft.nullableString("email").orEmpty())
        InfoRow("Koordinat", joinDisplayParts(draft.nullableString("latitude"), draft.nullableString("longitude")))
        InfoRow("Paket", draft.optJSONObject("profile")?.nullableString("name").orEmpty())
        InfoRow("ODP", formatOdpPort(draft.optJSONObject("odp")?.nullableString("name"), draft.nullableString("odp_port")))
        if (olt != null) {
            InfoRow("OLT", olt.optJSONObject("olt_connection")?.nullableString("name").orEmpty())
            InfoRow("PON/ONU", formatPonOnu(olt.nullableString("pon_interface"), olt.nullableString("onu_id")))
            InfoRow("VLAN", formatVlan(olt.nullableString("vlan_profile_name"), olt.nullableString("vlan_id")))
        }
        // The serial comes from the OLT assignment when there is one, otherwise from
        // "pending_ont_serial_number".
        InfoRow("Serial ONT", olt?.nullableString("ont_serial_number") ?: draft.nullableString("pending_ont_serial_number").orEmpty())
        InfoRow("Catatan", draft.nullableString("catatan").orEmpty())
        house?.let { Image(it.asImageBitmap(), "Foto rumah", Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop) }
    }
}

/** Options of the list's "options" ({"id","name"}), narrowed by a search through filterPickerItems. */
@Composable
private fun OptionPicker(title: String, options: JSONArray?, selectedId: String, onSelect: (JSONObject) -> Unit) {
    // Each picker keeps its own search text.
    var query by remember { mutableStateOf("") }
    AlsalioSectionTitle(title)
    AlsalioTextField(query, { query = it }, "Cari $title")
    // The search matches option names through filterPickerItems.
    filterPickerItems(options.toJsonObjects(), query) { it.optString("name") }.forEach { option ->
        AlsalioCard(Modifier.clickable { onSelect(option) }, highlighted = option.optString("id") == selectedId, compact = true) {
            Text(option.optString("name"), color = AlsalioColors.textPrimary, fontWeight = FontWeight.Bold)
        }
    }
}

/** The page shipped as asset map_point.html, centred on [center] ("lat,lon"); taps come back through the bridge. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun MapPointPicker(center: String, onPoint: (Double, Double) -> Unit) {
    // Only the centre at first composition is kept, so points picked later don't change the page's
    // starting view.
    val start = remember { center }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript is needed for the map page and for it to call the bridge.
                settings.javaScriptEnabled = true
                // Taps on the page reach onPoint through this bridge, under the name the page
                // uses.
                addJavascriptInterface(MapPointJavascriptBridge(onPoint), "AlsalioMap")
                // The centre is passed as the URL fragment.
                loadUrl("file:///android_asset/map_point.html#$start")
            }
        },
        modifier = Modifier.fillMaxWidth().height(340.dp),
    )
}

/** A password field whose text shows only while [shown]. */
@Composable
private fun SecretField(value: String, onValueChange: (String) -> Unit, label: String, shown: Boolean, onShownChange: (Boolean) -> Unit) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { TextButton({ onShownChange(!shown) }) { Text(if (shown) "Sembunyikan" else "Lihat") } },
    )
}

@Composable
private fun InfoRow(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = AlsalioColors.textSecondary, fontSize = 12.sp)
        Text(value.ifBlank { "\u2014" }, color = AlsalioColors.textPrimary, fontSize = 14.sp)
    }
}

@Composable
private fun StageChip(draft: JSONObject) {
    val stage = draft.optString("registration_stage")
    // The server's label is shown when present, else the raw stage code; "draft_teknisi" is a
    // warning, every other stage is informational.
    AlsalioStatusChip(draft.optString("registration_stage_label").ifBlank { stage }, if (stage == "draft_teknisi") AlsalioChipTone.Warning else AlsalioChipTone.Info)
}

/**
 * Asks every enabled provider for fixes through one RegistrationLocationListener; it finishes on an
 * accurate fix, else the timeout reports the best fix seen (or that none came) after 30 s.
 */
@SuppressLint("MissingPermission")
private fun captureRegistrationLocation(context: Context, onDone: (String, Location?) -> Unit) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS and network providers that are enabled are asked.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter(locationManager::isProviderEnabled)
    // With no enabled provider, onDone runs at once and no listener or timer is set up.
    if (providers.isEmpty()) return onDone("GPS belum aktif.", null)
    val best = Ref.ObjectRef<Location?>()
    val completed = Ref.BooleanRef()
    val handler = Handler(Looper.getMainLooper())
    val listeners = mutableListOf<LocationListener>()
    // At the deadline, the best position seen so far is reported through
    // captureRegistrationLocationFinish; with none, the completed flag guards a single failure
    // report.
    val timeout = Runnable {
        val location = best.element
        if (location != null) {
            captureRegistrationLocationFinish(completed, listeners, onDone, locationManager, registrationLocationMessage(location), location)
        } else if (!completed.element) {
            completed.element = true
            // Every listener is unregistered so no late update can report after the timeout.
            listeners.forEach(locationManager::removeUpdates)
            onDone("Lokasi GPS belum didapat. Coba lagi atau isi koordinat manual.", null)
        }
    }
    // One listener serves all providers; it gets the shared best slot, flag, list and timeout so
    // it can finish early and remove itself.
    listeners += RegistrationLocationListener(best, handler, timeout, completed, listeners, onDone, locationManager)
    providers.forEach { locationManager.requestLocationUpdates(it, 1_000L, 0f, listeners[0], Looper.getMainLooper()) }
    // The timeout runs 30000 ms after the requests begin.
    handler.postDelayed(timeout, 30_000L)
}
