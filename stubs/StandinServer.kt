// Stand-in for the mobile API server (not the real server): in-memory, for local runs and tests.
// The Kotlin API used by tests and the start, and the routes with their handlers.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StandinServer {
    const val PORT = 18765
    const val TECHNICIAN = "teknisi@alsalio.test"
    const val OWNER = "owner@alsalio.test"
    const val PASSWORD = "rahasia123"
    private const val COOKIE = "alsalio_session"
    private const val WORK = "work.submit_daily_report"
    private const val CONTROL = "performance.view_control"
    private const val REGISTER = "registration.can_create_draft"
    private const val HELPDESK = "registration.can_submit_helpdesk"
    private val AREAS = mapOf("attendance.record" to "presensi", WORK to "laporan kerja", CONTROL to "kontrol kinerja",
        REGISTER to "pendaftaran pelanggan", HELPDESK to "kirim ke helpdesk")

    private val lock = Any()
    private var store = StandinStore()
    private var server: HttpServer? = null
    private var rotateAtNextBootstrap = false

    fun start(port: Int = PORT) {
        synchronized(lock) {
            if (server != null) return
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { handle(it) }
                executor = Executors.newCachedThreadPool { Thread(it, "standin-http").apply { isDaemon = true } }
                start()
            }
        }
    }

    fun stop() {
        val running = synchronized(lock) { server.also { server = null } } ?: return
        running.stop(0)
        (running.executor as ExecutorService).shutdown()
    }

    fun reset() {
        synchronized(lock) { store = StandinStore(); rotateAtNextBootstrap = false }
    }

    fun expireSessions() {
        synchronized(lock) { store.sessions.clear() }
    }

    /** The next bootstrap starts a new session for its user, with its own cookie and CSRF token; the old one stays valid. */
    fun rotateSessionAtNextBootstrap() {
        synchronized(lock) { rotateAtNextBootstrap = true }
    }

    fun revokeCapability(email: String, path: String) {
        synchronized(lock) {
            val user = store.user(email) ?: throw IllegalArgumentException("Unknown user $email")
            user.capabilities.getJSONObject(path.substringBefore('.')).put(path.substringAfter('.'), false)
            user.capabilityVersion++
        }
    }

    fun publishRelease(versionCode: Long, versionName: String, bytes: ByteArray, mandatory: Boolean = false, declaredSha256: String? = null) {
        synchronized(lock) { store.release = StandinRelease(versionCode, versionName, bytes.copyOf(), mandatory, declaredSha256 ?: sha256(bytes)) }
    }

    fun clearRelease() {
        synchronized(lock) { store.release = null }
    }

    fun attendances(email: String): List<JSONObject> = synchronized(lock) { store.user(email)?.let { copies(store.attendancesOf(it)) }.orEmpty() }

    fun registrations(): List<JSONObject> = synchronized(lock) { copies(store.registrations) }

    fun workLogs(email: String): List<JSONObject> = synchronized(lock) { store.user(email)?.let { copies(store.workLogsOf(it)) }.orEmpty() }

    private fun handle(exchange: HttpExchange) {
        try {
            val call = StandinCall(exchange)
            val reply = try {
                synchronized(lock) { dispatch(call) }
            } catch (fail: StandinFail) {
                fail.reply()
            } catch (error: Exception) {
                jsonReply(500, message("Kesalahan stand-in: $error"))
            }
            call.send(reply)
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(call: StandinCall): StandinReply {
        val path = call.path
        fun only(method: String, reply: () -> StandinReply) = if (call.method == method) reply() else throw notAllowed()
        return when {
            path == "/mobile/login" -> only("POST") { login(call) }
            path == "/mobile/app" || path == "/helpdesk" -> only("GET") { webPage(call) }
            path.startsWith("/mobile/") -> mobile(call)
            path.startsWith("/storage/") -> only("GET") { StandinReply(200, "image/jpeg", store.images[path] ?: throw notFound()) }
            path.startsWith("/rilis/") -> only("GET") { release(path) }
            else -> throw notFound()
        }
    }

    private fun notFound(text: String = "Tidak ditemukan.") = StandinFail(404, text)
    private fun notAllowed() = StandinFail(405, "Metode tidak diizinkan.")
    private fun ok(text: String, data: Any, status: Int = 200) = jsonReply(status, message(text, data))
    private fun data(value: Any) = jsonReply(200, JSONObject().put("data", value))
    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim()

    private class Route(val method: String, path: String, val capability: String?, val handle: (StandinCall, StandinSession, List<String>) -> StandinReply) {
        val pattern = Regex(path)
    }

    private val routes = listOf(
        Route("GET", "/mobile/bootstrap", null) { _, s, _ ->
            if (!rotateAtNextBootstrap) return@Route jsonReply(200, store.bootstrap(s))
            rotateAtNextBootstrap = false
            val (session, cookie) = newSession(s.user)
            jsonReply(200, store.bootstrap(session), cookie)
        },
        Route("POST", "/mobile/logout", null) { _, s, _ ->
            store.sessions.values.remove(s)
            jsonReply(200, message("Logout berhasil."), mapOf("Set-Cookie" to "$COOKIE=; Path=/; Max-Age=0"))
        },
        Route("POST", "/mobile/attendances", "attendance.record") { c, s, _ -> recordAttendance(c, s) },
        Route("GET", "/mobile/work-logs/today", WORK) { _, s, _ ->
            ok("Laporan kerja hari ini dimuat.", store.withItems(s.user, store.todayLog(s.user) ?: store.blankLog(today())))
        },
        Route("POST", "/mobile/work-logs", WORK) { c, s, _ -> saveWorkLog(c, s, null) },
        Route("PUT", "/mobile/work-logs/(\\d+)", WORK) { c, s, ids -> saveWorkLog(c, s, ids[0]) },
        Route("POST", "/mobile/work-logs/(\\d+)/submit", WORK) { _, s, ids ->
            val log = editableLog(s, ids[0])
            if (log.optString("summary").isBlank()) invalid("Ringkasan laporan wajib diisi.", "summary" to "Ringkasan pekerjaan wajib diisi.")
            ok("Laporan kerja terkirim.", store.withItems(s.user, log.put("status", "submitted").put("status_label", "Terkirim")))
        },
        Route("GET", "/mobile/control/overview", CONTROL) { _, _, _ -> data(store.overview()) },
        Route("GET", "/mobile/control/team-performance", CONTROL) { _, _, _ -> data(JSONArray(store.employees().sortedBy { it.optString("name") })) },
        Route("GET", "/mobile/control/performance-ranking", CONTROL) { _, _, _ -> data(JSONArray(store.employees())) },
        Route("GET", "/mobile/control/employees/(\\d+)", CONTROL) { _, _, ids ->
            data(store.employees().firstOrNull { it.optInt("user_id").toString() == ids[0] } ?: throw notFound("Karyawan tidak ditemukan."))
        },
        // Plain stand-in for KTP OCR: it reads nothing from the picture and answers fixed recognised fields.
        Route("POST", "/mobile/customer-registrations/ktp-ocr", REGISTER) { c, _, _ ->
            if (c.form().files["ktp_image"]?.isNotEmpty() != true) invalid("Foto KTP wajib diunggah.", "ktp_image" to "Foto KTP wajib diunggah.")
            ok("KTP terbaca (stand-in).", obj("nik" to "3201010101900001", "customer_name" to "BUDI SANTOSO", "alamat_ktp" to "JL. MAWAR NO. 1, BOGOR"))
        },
        Route("GET", "/mobile/customer-registrations", REGISTER) { c, s, _ ->
            val query = c.query("search").trim().lowercase()
            val drafts = store.registrationsOf(s.user).reversed()
                .filter { draft -> listOf("customer_name", "nomor_hp", "nik").any { draft.optString(it).lowercase().contains(query) } }
            jsonReply(200, message("Daftar pendaftaran dimuat.", JSONArray(drafts)).put("options", store.options()))
        },
        // A repeated client_request_id of the same user updates that draft instead of adding one.
        Route("POST", "/mobile/customer-registrations", REGISTER) { c, s, _ ->
            val form = c.form()
            val requestId = form.text("client_request_id")
            val existing = store.registrationsOf(s.user).firstOrNull { requestId.isNotEmpty() && it.optString("client_request_id") == requestId }
            saveDraft(c, s, existing ?: store.newDraft(s.user, requestId), form, "Draft pendaftaran tersimpan.", if (existing != null) 200 else 201)
        },
        Route("GET", "/mobile/customer-registrations/(\\d+)", REGISTER) { _, s, ids -> data(ownDraft(s, ids[0])) },
        Route("PUT", "/mobile/customer-registrations/(\\d+)", REGISTER) { c, s, ids ->
            saveDraft(c, s, ownDraft(s, ids[0]), c.form(), "Draft pendaftaran diperbarui.")
        },
        Route("POST", "/mobile/customer-registrations/(\\d+)/submit-helpdesk", HELPDESK) { _, s, ids ->
            val draft = ownDraft(s, ids[0])
            if (draft.optString("registration_stage") != "draft_teknisi") invalid("Pendaftaran tidak bisa dikirim pada tahap ini.")
            val now = nowIso()
            draft.put("registration_stage", "helpdesk_review").put("registration_stage_label", "Diverifikasi Helpdesk")
                .put("submitted_at", now).put("updated_at", now)
            ok("Pendaftaran dikirim ke helpdesk.", draft)
        },
    )

    /** Session (401), then CSRF for non-GET (419), then route (404/405), then capability (403). */
    private fun mobile(call: StandinCall): StandinReply {
        val session = call.cookie(COOKIE)?.let { store.sessions[it] } ?: throw StandinFail(401, "Session login tidak aktif. Silakan login ulang.")
        if (call.method != "GET" && call.header("X-CSRF-TOKEN") != session.csrfToken) throw StandinFail(419, "CSRF token tidak valid. Silakan login ulang.")
        val matching = routes.filter { it.pattern.matches(call.path) }
        val route = matching.firstOrNull { it.method == call.method } ?: throw if (matching.isEmpty()) notFound() else notAllowed()
        if (route.capability != null && !session.user.can(route.capability)) {
            throw StandinFail(403, "Akses ${AREAS[route.capability]} tidak tersedia untuk akun ini.")
        }
        return route.handle(call, session, route.pattern.matchEntire(call.path)!!.groupValues.drop(1))
    }

    private fun login(call: StandinCall): StandinReply {
        val request = call.json()
        val email = request.text("email")
        val password = if (request.isNull("password")) "" else request.optString("password")
        if (email.isEmpty()) invalid("Data login belum lengkap.", "email" to "Email wajib diisi.")
        if (password.isBlank()) invalid("Data login belum lengkap.", "password" to "Password wajib diisi.")
        val user = store.user(email)?.takeIf { password == PASSWORD } ?: invalid("Login gagal.", "email" to "Email atau password salah.")
        return jsonReply(200, message("Login berhasil.", obj("user" to user.json())), newSession(user).second)
    }

    /** A stored session for [user] and the Set-Cookie header that hands it on. */
    private fun newSession(user: StandinUser): Pair<StandinSession, Map<String, String>> {
        val token = randomToken()
        val session = StandinSession(user, randomToken()).also { store.sessions[token] = it }
        return session to mapOf("Set-Cookie" to "$COOKIE=$token; Path=/; HttpOnly")
    }

    private fun recordAttendance(call: StandinCall, session: StandinSession): StandinReply {
        val request = call.json()
        val type = request.text("attendance_type")
        if (type != "check_in" && type != "check_out") invalid("Jenis presensi tidak valid.", "attendance_type" to "Pilih presensi masuk atau pulang.")
        val done = "Presensi ${if (type == "check_in") "masuk" else "pulang"} berhasil disimpan."
        val requestId = request.text("client_request_id")
        val requestKey = "${session.user.id}/$requestId"
        if (requestId.isNotEmpty()) store.attendanceRequests[requestKey]?.let { return ok(done, it) }
        val selfie = request.text("selfie_image").takeIf { it.startsWith("data:image/") && ";base64," in it }
            ?.let { runCatching { Base64.getDecoder().decode(it.substringAfter(";base64,")) }.getOrNull() }?.takeIf { it.isNotEmpty() }
            ?: invalid("Foto selfie tidak valid.", "selfie_image" to "Foto selfie wajib berupa gambar.")
        val record = store.attendanceRecord(type, request.text("attendance_mode").ifEmpty { null }, request, call.origin)
        store.images["/storage/attendance/${record.getInt("id")}.jpg"] = selfie
        store.attendancesOf(session.user) += record
        if (requestId.isNotEmpty()) store.attendanceRequests[requestKey] = record
        return ok(done, record, 201)
    }

    /** id null (POST): the log of work_date (today if not a date), created if missing; else (PUT) an owned log. */
    private fun saveWorkLog(call: StandinCall, session: StandinSession, id: String?): StandinReply {
        val request = call.json()
        val logs = store.workLogsOf(session.user)
        val date = request.text("work_date").takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) } ?: today()
        val log = if (id != null) editableLog(session, id) else logs.firstOrNull { it.optString("work_date") == date }?.let(::editable) ?: store.blankLog(date)
        listOf("summary", "obstacle", "result", "next_plan").filter(request::has).forEach { log.put(it, request.text(it)) }
        val created = log.optInt("id") == 0
        if (created) logs += log.put("id", store.nextId())
        return ok("Draft laporan kerja tersimpan.", store.withItems(session.user, log), if (created) 201 else 200)
    }

    private fun editableLog(session: StandinSession, id: String) =
        editable(store.workLogsOf(session.user).firstOrNull { it.hasId(id) } ?: throw notFound("Laporan kerja tidak ditemukan."))

    private fun editable(log: JSONObject) =
        log.also { if (it.optString("status") !in setOf("draft", "revision")) invalid("Laporan sudah dikirim dan tidak bisa diubah.") }

    private fun ownDraft(session: StandinSession, id: String) =
        store.registrationsOf(session.user).firstOrNull { it.hasId(id) } ?: throw notFound("Pendaftaran tidak ditemukan.")

    private fun saveDraft(call: StandinCall, session: StandinSession, draft: JSONObject, form: StandinForm, text: String, status: Int = 200): StandinReply {
        if (draft.optString("registration_stage") !in setOf("draft_teknisi", "waiting_helpdesk")) invalid("Pendaftaran tidak bisa diubah pada tahap ini.")
        return ok(text, store.saveDraft(session.user, draft, form, call.origin), status)
    }

    // Plain stand-in for the web module pages (/mobile/app, /helpdesk): one small fixed HTML page.
    private fun webPage(call: StandinCall): StandinReply {
        val session = call.cookie(COOKIE)?.let { store.sessions[it] }
        val body = if (session == null) "<p>Silakan login</p>"
        else "<h1>Alsalio Mobile Web</h1><p>Modul web ${call.path} (stand-in), masuk sebagai ${session.user.name}.</p>"
        return StandinReply(if (session == null) 401 else 200, "text/html; charset=utf-8", "<!doctype html><html><body>$body</body></html>".toByteArray())
    }

    private fun release(path: String): StandinReply {
        val release = store.release ?: throw notFound()
        val apkPath = "/rilis/alsalio-teknisi-${release.versionName}.apk"
        return when (path) {
            "/rilis/latest.json" -> jsonReply(200, obj("versionCode" to release.versionCode, "versionName" to release.versionName,
                "apkUrl" to apkPath, "sha256" to release.sha256.lowercase(), "size" to release.bytes.size, "mandatory" to release.mandatory,
                "publishedAt" to release.publishedAt, "releaseNotes" to "Perbaikan dan peningkatan aplikasi."))
            apkPath -> StandinReply(200, "application/vnd.android.package-archive", release.bytes)
            else -> throw notFound()
        }
    }
}

fun main() {
    StandinServer.start()
    println("Stand-in server on http://127.0.0.1:${StandinServer.PORT}")
    Thread.currentThread().join()
}
