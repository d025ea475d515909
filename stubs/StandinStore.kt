// Stand-in for the mobile API server (not the real server): in-memory, for local runs and tests.
// State (users, sessions, attendances, work logs, registrations, release) and the figures computed
// from it. Every call runs under StandinServer's single lock.
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object from pairs; a null value is stored as JSON null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

internal fun copies(items: List<JSONObject>) = items.map { JSONObject(it.toString()) }
internal fun nowIso(now: OffsetDateTime = OffsetDateTime.now()): String =
    now.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
internal fun today() = LocalDate.now().toString()
private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
internal fun randomToken() = hex(ByteArray(24).also { SecureRandom().nextBytes(it) })
internal fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
internal fun JSONObject.hasId(id: String) = optInt("id").toString() == id
private fun JSONObject.day(key: String) = optString(key).take(10)
private fun JSONObject.hhmm(key: String) = optString(key).substring(11, 16)

/** Capability groups; a key marked * is granted to the technician. The owner has every key. */
private val CAPABILITIES = mapOf(
    "registration" to "can_create_draft* can_submit_helpdesk* can_submit_finance can_manage_olt_assignment " +
        "can_input_ont_serial* can_manage_customer_billing can_edit_login_credentials supports_static_wireless_registration",
    "work" to "submit_daily_report* update_assigned_tickets* update_assigned_field_work*",
    "inventory" to "consume* return*", "attendance" to "record*", "performance" to "view_control",
)

internal class StandinUser(val id: Int, val name: String, val email: String, val role: String, val roleLabel: String) {
    val capabilities = JSONObject().apply {
        CAPABILITIES.forEach { (group, keys) ->
            put(group, JSONObject().apply { keys.split(' ').forEach { put(it.removeSuffix("*"), role == "owner" || it.endsWith("*")) } })
        }
    }
    var capabilityVersion = 1

    fun can(path: String) = capabilities.optJSONObject(path.substringBefore('.'))?.optBoolean(path.substringAfter('.')) == true
    fun json() = obj("id" to id, "owner_id" to 1, "name" to name, "email" to email, "role" to role, "role_label" to roleLabel)
}

internal class StandinSession(val user: StandinUser, val csrfToken: String)

internal class StandinRelease(val versionCode: Long, val versionName: String, val bytes: ByteArray, val mandatory: Boolean, val sha256: String) {
    val publishedAt = nowIso()
}

internal class StandinStore {
    val users = listOf(StandinUser(11, "Budi Teknisi", StandinServer.TECHNICIAN, "teknisi", "Teknisi"),
        StandinUser(12, "Sari Owner", StandinServer.OWNER, "owner", "Owner"))
    val sessions = mutableMapOf<String, StandinSession>()
    val attendances = mutableMapOf<Int, MutableList<JSONObject>>()
    val attendanceRequests = mutableMapOf<String, JSONObject>() // "userId/client_request_id" -> record
    val workLogs = mutableMapOf<Int, MutableList<JSONObject>>()
    val registrations = mutableListOf<JSONObject>()
    val images = mutableMapOf<String, ByteArray>() // URL path under /storage/ -> JPEG bytes
    var release: StandinRelease? = "ALSALIO-TEKNISI-1.1.0\n".repeat(2980).toByteArray().let { StandinRelease(2, "1.1.0", it, false, sha256(it)) }
    private var lastId = 0 // one sequence for every stored thing, so work-log item ids never collide

    fun nextId() = ++lastId
    fun user(email: String) = users.firstOrNull { it.email.equals(email, ignoreCase = true) }
    fun attendancesOf(user: StandinUser) = attendances.getOrPut(user.id) { mutableListOf() }
    fun workLogsOf(user: StandinUser) = workLogs.getOrPut(user.id) { mutableListOf() }
    fun registrationsOf(user: StandinUser) = registrations.filter { it.optInt("created_by") == user.id }
    fun todayLog(user: StandinUser) = workLogsOf(user).firstOrNull { it.optString("work_date") == today() }
    private fun todayAttendances(user: StandinUser) = attendancesOf(user).filter { it.day("recorded_at") == today() }
    private fun checkIn(user: StandinUser) = todayAttendances(user).firstOrNull { it.optString("attendance_type") == "check_in" }
    private fun checkOut(user: StandinUser) = todayAttendances(user).lastOrNull { it.optString("attendance_type") == "check_out" }

    fun attendanceRecord(type: String, mode: String?, request: JSONObject, origin: String): JSONObject {
        val lat = request.optDouble("latitude")
        val lon = request.optDouble("longitude")
        if (lat.isNaN() || lon.isNaN()) invalid("Lokasi presensi belum tersedia.", "latitude" to "Lokasi GPS wajib dikirim.")
        // Haversine distance to the work location, in metres with one decimal.
        val a = sin(Math.toRadians(WORK_LAT - lat) / 2).let { it * it } +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(WORK_LAT)) * sin(Math.toRadians(WORK_LON - lon) / 2).let { it * it }
        val distance = (2 * 6_371_000.0 * asin(sqrt(a)) * 10).roundToInt() / 10.0
        val now = OffsetDateTime.now()
        val id = nextId()
        return obj("id" to id, "attendance_type" to type,
            "attendance_label" to if (type == "check_in") "Presensi Masuk" else "Presensi Pulang",
            "attendance_mode" to mode, "attendance_mode_label" to mode?.let(MODES::get),
            "server_recorded_label" to "${now.dayOfMonth} ${MONTHS[now.monthValue - 1]} ${now.year} ${"%02d:%02d".format(now.hour, now.minute)}",
            "recorded_at" to nowIso(now), "latitude" to lat, "longitude" to lon,
            "location_accuracy_m" to request.opt("location_accuracy_m"), "location_provider" to request.opt("location_provider"),
            "selfie_url" to "$origin/storage/attendance/$id.jpg", "distance_from_work_location_m" to distance,
            "location_validation_status" to if (distance <= WORK_RADIUS) "inside" else "outside",
            "location_validation_message" to if (distance <= WORK_RADIUS) "" else "Di luar radius $WORK_NAME (${distance.roundToInt()} m).")
    }

    fun bootstrap(session: StandinSession): JSONObject {
        val user = session.user
        val menus = MENUS.map { it.split('|') }.filter { it[0].isEmpty() || user.can(it[0]) }
            .map { obj("key" to it[1], "label" to it[2], "description" to it[3], "icon" to it[4], "url" to it[5]) }
        val attendance = obj("latest_today" to todayAttendances(user).lastOrNull(), "check_in_today" to checkIn(user),
            "check_out_today" to checkOut(user), "recent" to JSONArray(attendancesOf(user).reversed().take(10)))
        return message("Bootstrap dimuat.", obj("user" to user.json(),
            "capabilities" to JSONObject(user.capabilities.toString()).put("version", "v${user.capabilityVersion}"),
            "security" to obj("csrf_token" to session.csrfToken), "menus" to JSONArray(menus), "cards" to JSONArray(cards(user)),
            "attendance" to attendance,
            "work_location" to obj("id" to 1, "name" to WORK_NAME, "latitude" to WORK_LAT, "longitude" to WORK_LON, "radius_meters" to WORK_RADIUS)))
    }

    private fun cards(user: StandinUser): List<JSONObject> {
        fun card(key: String, label: String, value: String, description: String, icon: String, destination: String) =
            obj("key" to key, "label" to label, "value" to value, "description" to description, "icon" to icon, "destination" to destination)
        if (user.role == "owner") {
            val team = employees()
            val present = team.count { it.optString("attendance_status") != "absent" }
            return listOf(
                card("team-attendance", "Karyawan hadir", "$present/${team.size}", "Presensi tim hari ini", "attendance", "#performance-control"),
                card("registrations", "Pendaftaran", "${registrations.size}", "Semua pendaftaran pelanggan", "registration", "#customer-registration"),
                card("work-logs", "Laporan masuk", "${submittedToday()}", "Laporan kerja terkirim hari ini", "daily-report", "#performance-control"))
        }
        val attendance = checkOut(user)?.let { "Pulang " + it.hhmm("recorded_at") }
            ?: checkIn(user)?.let { "Masuk " + it.hhmm("recorded_at") } ?: "Belum presensi"
        val drafts = registrationsOf(user).count { it.optString("registration_stage") == "draft_teknisi" }
        return listOf(card("attendance", "Presensi", attendance, "Presensi hari ini", "attendance", "#attendance"),
            card("registrations", "Pendaftaran", "$drafts draft", "Draft pendaftaran Anda", "registration", "#customer-registration"),
            card("daily-report", "Laporan", todayLog(user)?.optString("status_label") ?: "Belum ada", "Laporan kerja hari ini",
                "daily-report", "#daily-report"))
    }

    fun blankLog(date: String) = obj("id" to 0, "work_date" to date, "status" to "draft", "status_label" to "Draft",
        "summary" to "", "obstacle" to "", "result" to "", "next_plan" to "")

    /** A copy of [log] with items built from what [user] did on its date. */
    fun withItems(user: StandinUser, log: JSONObject): JSONObject {
        val date = log.optString("work_date")
        fun item(id: Int, title: String, description: String, source: String) =
            obj("id" to id, "title" to title, "description" to description, "status" to "done", "source_type" to source)
        val items = attendancesOf(user).filter { it.day("recorded_at") == date }.map {
            item(it.optInt("id"), it.optString("attendance_label") + " " + it.hhmm("recorded_at"),
                if (it.isNull("attendance_mode_label")) "" else it.optString("attendance_mode_label"), "attendance")
        } + registrationsOf(user).filter { it.day("created_at") == date }.map {
            item(it.optInt("id"), "Pendaftaran " + it.optString("customer_name"), it.optString("registration_stage_label"), "registration")
        }
        return JSONObject(log.toString()).put("items", JSONArray(items))
    }

    private fun submittedToday() = users.count { it.role != "owner" && todayLog(it)?.optString("status") == "submitted" }

    /** Every non-owner with today's figures, best score first (ties by name), ranked 1... */
    fun employees(): List<JSONObject> = users.filter { it.role != "owner" }.map { user ->
        val checkIn = checkIn(user)
        val checkOut = checkOut(user)
        val status = when {
            checkIn == null -> "absent"
            checkIn.optString("recorded_at").substring(11, 19) > "08:00:00" -> "late"
            checkOut != null -> "complete"
            else -> "present"
        }
        val logStatus = todayLog(user)?.optString("status")
        val completed = registrationsOf(user).count { it.day("submitted_at") == today() }
        val score = mapOf("present" to 40, "complete" to 40, "late" to 25).getOrDefault(status, 0) +
            (if (checkOut != null) 10 else 0) + (if (logStatus == "submitted") 30 else if (logStatus != null) 15 else 0) +
            minOf(completed * 10, 20)
        obj("user_id" to user.id, "name" to user.name, "role" to user.role, "role_label" to user.roleLabel,
            "attendance_status" to status, "check_in_time" to (checkIn?.hhmm("recorded_at") ?: ""),
            "check_out_time" to (checkOut?.hhmm("recorded_at") ?: ""), "completed_tasks" to completed, "resolved_tickets" to 0,
            "submitted_work_log" to (logStatus == "submitted"),
            "daily_reports" to workLogsOf(user).count { it.optString("status") == "submitted" }, "score" to score)
    }.sortedWith(compareBy({ -it.optInt("score") }, { it.optString("name") })).onEachIndexed { i, it -> it.put("rank", i + 1) }

    fun overview(): JSONObject {
        val team = employees()
        fun count(vararg statuses: String) = team.count { it.optString("attendance_status") in statuses }
        return obj("total_employees" to team.size, "present_today" to count("present", "late", "complete"),
            "absent_today" to count("absent"), "late_today" to count("late"),
            "active_tasks" to registrations.count { it.optString("registration_stage") == "draft_teknisi" },
            "completed_tasks" to team.sumOf { it.optInt("completed_tasks") }, "open_tickets" to 0, "resolved_tickets" to 0,
            "pending_work_logs" to submittedToday())
    }

    fun newDraft(user: StandinUser, clientRequestId: String): JSONObject {
        val now = nowIso()
        val draft = obj("id" to nextId(), "client_request_id" to clientRequestId, "profile" to null, "odp" to null,
            "olt_assignment" to null, "registration_stage" to "draft_teknisi", "registration_stage_label" to "Draft Teknisi",
            "created_by" to user.id, "created_at" to now, "updated_at" to now, "submitted_at" to null)
        (PLAIN_FIELDS + BILLING_FIELDS + listOf("pending_ont_serial_number", "ktp_image_url", "house_image_url")).forEach { draft.put(it, "") }
        return draft
    }

    /** Validates [form] against a copy of [stored] and stores the result (and its images). */
    fun saveDraft(user: StandinUser, stored: JSONObject, form: StandinForm, origin: String): JSONObject {
        val oltSent = form.fields.keys.any { it.startsWith("olt_") }
        if (oltSent && !user.can("registration.can_manage_olt_assignment")) throw StandinFail(403, "Akses penugasan OLT tidak tersedia untuk akun ini.")
        val draft = JSONObject(stored.toString())
        (PLAIN_FIELDS + if (user.can("registration.can_manage_customer_billing")) BILLING_FIELDS else emptyList())
            .filter(form::has).forEach { draft.put(it, form.text(it)) }
        if (form.has("ppp_profile_id")) {
            draft.put("profile", option(PROFILES, form.text("ppp_profile_id"))
                ?: invalid("Paket/Profile tidak dikenal.", "ppp_profile_id" to "Paket/Profile tidak dikenal."))
        }
        if (form.has("odp_id")) draft.put("odp", option(ODPS, form.text("odp_id")) ?: JSONObject.NULL)
        if (form.has("ont_serial_number") && user.can("registration.can_input_ont_serial")) {
            draft.put("pending_ont_serial_number", form.text("ont_serial_number"))
        }
        if (oltSent) {
            val olt = draft.optJSONObject("olt_assignment") ?: obj("olt_connection" to null).apply { OLT_FIELDS.values.forEach { put(it, "") } }
            olt.put("ont_serial_number", draft.optString("pending_ont_serial_number"))
            if (form.has("olt_connection_id")) olt.put("olt_connection", option(OLT_CONNECTIONS, form.text("olt_connection_id")) ?: JSONObject.NULL)
            OLT_FIELDS.filterKeys(form::has).forEach { (field, key) -> olt.put(key, form.text(field)) }
            draft.put("olt_assignment", olt)
        }
        val errors = listOf("customer_name" to "Nama pelanggan wajib diisi.", "nomor_hp" to "Nomor HP/WA wajib diisi.",
            "alamat" to "Alamat lengkap wajib diisi.", "profile" to "Paket/Profile wajib dipilih.")
            .filter { (key, _) -> draft.isNull(key) || draft.optString(key).isBlank() }
            .map { (key, text) -> (if (key == "profile") "ppp_profile_id" else key) to text }
        if (errors.isNotEmpty()) invalid("Data pendaftaran belum lengkap.", *errors.toTypedArray())
        val id = draft.optInt("id")
        listOf("ktp", "house").forEach { kind ->
            val bytes = form.files["${kind}_image"]?.takeIf { it.isNotEmpty() } ?: return@forEach
            images["/storage/registrations/$id/$kind.jpg"] = bytes
            draft.put("${kind}_image_url", "$origin/storage/registrations/$id/$kind.jpg")
        }
        draft.put("updated_at", nowIso())
        val index = registrations.indexOfFirst { it.optInt("id") == id }
        if (index >= 0) registrations[index] = draft else registrations += draft
        return draft
    }

    private fun option(options: JSONArray, id: String) =
        (0 until options.length()).map { options.getJSONObject(it) }.firstOrNull { it.hasId(id) }?.let { JSONObject(it.toString()) }

    fun options() = obj("profiles" to PROFILES, "odps" to ODPS, "olt_connections" to OLT_CONNECTIONS, "olt_access_profiles" to OLT_ACCESS_PROFILES,
        "defaults" to obj("profile_id" to "1", "service_type" to "pppoe", "payment_type" to "prepaid", "billing_cycle" to "1"))

    private companion object {
        const val WORK_NAME = "Kantor Alsalio"
        const val WORK_LAT = -6.2
        const val WORK_LON = 106.8166667
        const val WORK_RADIUS = 100
        val MONTHS = "Jan Feb Mar Apr Mei Jun Jul Agu Sep Okt Nov Des".split(' ')
        val MODES = mapOf("wfo" to "WFO", "wfh" to "WFH", "dinas_luar" to "Dinas Luar", "apel" to "Apel")

        /** capability (empty = always) | key | label | description | icon | url, in bootstrap order. */
        val MENUS = listOf(
            "|home|Beranda|Ringkasan hari ini|home|#home",
            "attendance.record|attendance|Presensi|Presensi masuk dan pulang|attendance|#attendance",
            "registration.can_create_draft|registration|Daftar|Pendaftaran pelanggan baru|registration|#customer-registration",
            "work.submit_daily_report|daily-report|Laporan|Laporan kerja harian|daily-report|#daily-report",
            // listed for every role: the app's screen decides who may open it, the data needs performance.view_control
            "|performance|Kinerja|Kontrol kinerja tim|performance|#performance-control",
            "work.update_assigned_field_work|tasks|Tugas|Tugas lapangan Anda|task|#my-tasks",
            "|customers|Pelanggan|Data pelanggan|customers|#customers",
            "|payments|Tagihan|Tagihan lapangan|payment|#field-invoices",
            "inventory.consume|inventory|Barang|Pemakaian barang|inventory|#inventory",
            "|helpdesk|Helpdesk|Tiket helpdesk|helpdesk|/helpdesk",
            "|settings|Pengaturan|Akun dan aplikasi|settings|#settings",
        )

        val PLAIN_FIELDS = listOf("customer_name", "nomor_hp", "alamat", "alamat_ktp", "nik", "email", "catatan", "latitude", "longitude",
            "location_accuracy_m", "location_capture_method", "location_captured_at", "tipe_service", "metode_login", "username", "odp_port", "odp_pop")
        val BILLING_FIELDS = listOf("tipe_pembayaran", "billing_cycle_months", "biaya_instalasi")
        val OLT_FIELDS = mapOf("olt_pon_interface" to "pon_interface", "olt_onu_id" to "onu_id",
            "olt_vlan_profile_name" to "vlan_profile_name", "olt_vlan_id" to "vlan_id", "olt_access_profile_id" to "access_profile_id")

        fun catalogue(vararg names: String) = JSONArray(names.mapIndexed { i, name -> obj("id" to i + 1, "name" to name) })
        val PROFILES = catalogue("Home 10 Mbps", "Home 20 Mbps", "Bisnis 50 Mbps")
        val ODPS = catalogue("ODP-BGR-01", "ODP-BGR-02")
        val OLT_CONNECTIONS = catalogue("OLT Bogor 1")
        val OLT_ACCESS_PROFILES = catalogue("Profil Internet")
    }
}
