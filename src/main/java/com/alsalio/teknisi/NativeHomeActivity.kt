/*
 * Hosts the native home screen and acts as its bridge to the server and the device. The Compose
 * screen receives function references for session checks, login and logout, attendance, work logs,
 * performance, generic JSON and multipart requests, and external intents. Each method here that
 * starts a background thread reports its result back through runOnUiThread. Requests carry the
 * session cookie that the WebView CookieManager holds for serverOrigin, and Set-Cookie headers
 * from responses are written back into it. Non-GET JSON requests and all multipart requests first
 * fetch a CSRF token from /mobile/bootstrap. Authorization failures become
 * MobileAuthorizationEvent values, which go to a single listener that the screen registers.
 */
package com.alsalio.teknisi

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.alsalio.teknisi.data.AttendanceQueueStore
import com.alsalio.teknisi.data.AttendanceRepository
import com.alsalio.teknisi.data.AttendanceSubmitResult
import com.alsalio.teknisi.data.AttendanceSyncResult
import com.alsalio.teknisi.data.MobileApiClient
import com.alsalio.teknisi.data.MobileAuthorizationReaction
import com.alsalio.teknisi.data.MobileHttpException
import com.alsalio.teknisi.data.MobilePermissionDeniedException
import com.alsalio.teknisi.data.MobileSessionExpiredException
import com.alsalio.teknisi.data.MobileValidationException
import com.alsalio.teknisi.data.OfflineActionQueue
import com.alsalio.teknisi.data.OfflineQueueRepository
import com.alsalio.teknisi.data.PerformanceRepository
import com.alsalio.teknisi.data.SessionManager
import com.alsalio.teknisi.data.WorkLogRepository
import com.alsalio.teknisi.data.mobileAuthorizationReaction
import com.alsalio.teknisi.data.validationMessage
import com.alsalio.teknisi.data.update.AppUpdateManager
import com.alsalio.teknisi.data.update.AppUpdateNotifier
import com.alsalio.teknisi.data.update.AppUpdateWorker
import com.alsalio.teknisi.domain.AttendanceBootstrap
import com.alsalio.teknisi.domain.AttendanceLocation
import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.EmployeePerformance
import com.alsalio.teknisi.domain.PerformanceControlData
import com.alsalio.teknisi.domain.WorkLog
import com.alsalio.teknisi.ui.AlsalioTheme
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Only one instance of each lazy repository and client is created per activity, and they are wired
 * so that they share state. workLogRepository reuses the same offlineQueueRepository that the
 * network callback and onResume sync, and every repository talks through the one mobileApiClient
 * built on the one sessionManager.
 */
class NativeHomeActivity : ComponentActivity() {
    companion object {
        /**
         * When an intent carries this as true, the flag is read once in onCreate and passed to the
         * screen.
         */
        const val EXTRA_FORCE_UPDATE_CHECK = "force_update_check"
        private const val TAG = "AlsalioNativeHome"
    }

    /**
     * This field holds the registered connectivity callback so that onDestroy can unregister that
     * exact instance. It is null before registration and after unregistration.
     */
    private var attendanceNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The screen sets this listener through the lambda passed in setContent. Events are invoked
     * only on the UI thread. Any event posted while the listener is still null is dropped.
     */
    private var authorizationEventListener: ((MobileAuthorizationEvent) -> Unit)? = null
    /**
     * This flag separates the resume that directly follows onCreate from later returns to the
     * activity.
     */
    private var hasCompletedInitialResume = false

    /**
     * The launcher is created as a field initializer because the Activity Result API needs
     * registration before the activity is started. The grant result is ignored, so declining only
     * affects update notifications.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val sessionManager by lazy { SessionManager(this) }
    private val mobileApiClient by lazy { MobileApiClient(sessionManager) }
    private val attendanceRepository by lazy {
        AttendanceRepository(mobileApiClient, AttendanceQueueStore(this))
    }
    private val offlineQueueRepository by lazy {
        OfflineQueueRepository(mobileApiClient, OfflineActionQueue(this))
    }
    private val workLogRepository by lazy {
        WorkLogRepository(mobileApiClient, offlineQueueRepository)
    }
    private val performanceRepository by lazy { PerformanceRepository(mobileApiClient) }
    private val appUpdateManager by lazy { AppUpdateManager(this, sessionManager) }
    private val serverUrl by lazy { sessionManager.serverUrl }
    private val serverOrigin by lazy { sessionManager.serverOrigin }
    private val serverBaseUrl by lazy { sessionManager.serverBaseUrl }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cookies must be accepted because every request here reads its session from
        // CookieManager, and syncCookies writes server cookies back into it.
        CookieManager.getInstance().setAcceptCookie(true)
        // Registering here means the default-network callback fires onAvailable right away if a
        // network already exists. Both queues can therefore sync at launch without waiting for a
        // connectivity change.
        registerAttendanceQueueAutoSync()

        // The notification channel is created before the update worker is scheduled, so any
        // notification the worker posts has a channel.
        AppUpdateNotifier.createChannel(this)
        AppUpdateWorker.schedule(this, sessionManager.serverOrigin)
        if (AppUpdateNotifier.shouldRequestPermission(this)) {
            // The request is marked as made before launching, so the prompt is not repeated on
            // later launches, whatever the user answers.
            AppUpdateNotifier.markPermissionRequested(this)
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            AlsalioTheme {
                // Arguments are positional, so this order must match the NativeHomeScreen
                // parameter list. The lambda that stores the authorization listener sits between
                // copyText and the update values.
                NativeHomeScreen(
                    serverBaseUrl,
                    ::checkSession,
                    ::loginFromAndroid,
                    ::logoutFromAndroid,
                    ::loadAttendanceBootstrap,
                    ::submitNativeAttendance,
                    ::syncAttendanceQueue,
                    ::loadAttendanceQueue,
                    ::loadTodayWorkLog,
                    ::saveWorkLogDraft,
                    ::submitWorkLog,
                    ::loadPerformanceControl,
                    ::loadEmployeePerformance,
                    ::fetchMobileJson,
                    ::postMobileJson,
                    ::requestMobileJson,
                    ::requestMobileMultipart,
                    ::openAuthenticatedWebUrl,
                    ::openExternalUrl,
                    ::openPhone,
                    ::openWhatsApp,
                    ::copyText,
                    { listener ->
                        authorizationEventListener = listener
                    },
                    appUpdateManager.getCurrentVersionName(),
                    appUpdateManager::check,
                    appUpdateManager::downloadAndInstall,
                    intent.getBooleanExtra(EXTRA_FORCE_UPDATE_CHECK, false),
                    intent.getStringExtra("native_tab"),
                )
            }
        }
    }

    /**
     * The callback is unregistered and the update manager closed before super.onDestroy, so no
     * sync thread is started through a callback the activity no longer tracks.
     */
    override fun onDestroy() {
        unregisterAttendanceQueueAutoSync()
        appUpdateManager.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // A pending install is retried on every resume, including the first, before the bootstrap
        // logic below can return early.
        appUpdateManager.retryPendingInstall()
        // The first resume follows onCreate; only later resumes refresh the bootstrap.
        if (!hasCompletedInitialResume) {
            hasCompletedInitialResume = true
            return
        }

        // A refresh happens only when both conditions hold: the cached bootstrap is stale and a
        // session cookie exists. Otherwise nothing runs and no event is sent.
        if (!sessionManager.isBootstrapStale() || !mobileApiClient.hasActiveCookie()) return
        Thread {
            try {
                // The cached identity is read before and after bootstrap(), and the two snapshots
                // are compared. A changed key wins over a changed capabilityVersion when the
                // message is chosen. If neither changed, a generic "data updated" message is used.
                val previous = sessionManager.cachedIdentity()
                val result = mobileApiClient.bootstrap()
                val current = sessionManager.cachedIdentity()
                val message = when {
                    previous?.key != current?.key -> "Identitas session berubah. Data aplikasi telah dimuat ulang."
                    previous?.capabilityVersion != current?.capabilityVersion -> "Hak akses akun berubah. Menu telah diperbarui."
                    else -> "Data aplikasi diperbarui."
                }
                notifyAuthorizationEvent(
                    MobileAuthorizationEvent.PermissionRefreshed(message, result.toNativeBootstrap()),
                )
                // The offline queue is synced only after a successful refresh, so queued actions
                // are sent under the current permissions.
                offlineQueueRepository.sync()
            } catch (expired: MobileSessionExpiredException) {
                notifyAuthorizationEvent(
                    MobileAuthorizationEvent.SessionExpired(expired.message.orEmpty()),
                )
            } catch (_: Exception) {
                notifyAuthorizationEvent(
                    MobileAuthorizationEvent.PermissionRefreshFailed(
                        "Pembaruan akses belum berhasil. Coba lagi saat jaringan stabil.",
                    ),
                )
            }
        }.start()
    }

    private fun openExternalUrl(url: String) {
        // Failures, such as having no app that can handle the URI, are swallowed, so a bad link
        // does nothing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun openAuthenticatedWebUrl(url: String) {
        // Only URLs accepted for serverOrigin are opened. The origin is also passed along, so the
        // web activity can enforce the same rule.
        if (!isAllowedAuthenticatedWebUrl(url, serverOrigin)) return

        startActivity(
            Intent(this, AuthenticatedWebActivity::class.java)
                .putExtra("authenticated_web_url", url)
                .putExtra("authenticated_web_allowed_origin", serverOrigin),
        )
    }

    private fun openPhone(phone: String) {
        // Only digits and '+' are kept. For example, "+62 812-34" becomes "+6281234". Input with
        // no digits or plus sign gives a blank target and no dialer.
        val target = phone.filter { it.isDigit() || it == '+' }
        if (target.isBlank()) return
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$target")))
    }

    private fun openWhatsApp(phone: String) {
        // Only digits are kept, and one leading zero is dropped. For example, "0812-3456" gives
        // "8123456".
        val digits = phone.filter { it.isDigit() }.removePrefix("0")
        val normalized = when {
            // A number written with a local leading zero gets the 62 prefix: "0812-3456" becomes
            // "628123456". A number like "+62 812" has no leading zero, so it stays "62812".
            phone.trim().startsWith("0") -> "62$digits"
            else -> digits
        }
        if (normalized.isBlank()) return
        openExternalUrl("https://wa.me/$normalized")
    }

    private fun copyText(label: String, value: String) {
        // The label is only a description of the clip. The value is copied as plain text.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
    }

    private fun registerAttendanceQueueAutoSync() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each onAvailable starts a fresh thread, so repeated network changes can run
            // overlapping syncs.
            override fun onAvailable(network: Network) {
                // Sinkronkan antrean presensi lalu antrean operasional saat jaringan tersedia.
                Thread {
                    attendanceRepository.syncQueue()
                    offlineQueueRepository.sync()
                }.start()
            }
        }
        // The callback is stored before registering, so unregisterAttendanceQueueAutoSync can find
        // it. If registration throws, runCatching swallows the error and the field stays set.
        attendanceNetworkCallback = callback
        runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }
    }

    private fun unregisterAttendanceQueueAutoSync() {
        val callback = attendanceNetworkCallback ?: return
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregistering is wrapped because the callback may never have been registered. The field
        // is cleared either way, so a second call returns early.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        attendanceNetworkCallback = null
    }

    private fun fetchMobileJson(
        path: String,
        onComplete: (Boolean, String, JSONObject?) -> Unit,
    ) {
        // This is a GET with no body, so requestMobileJson skips the CSRF step.
        requestMobileJson(path, "GET", null, onComplete)
    }

    private fun postMobileJson(
        path: String,
        payload: JSONObject?,
        onComplete: (Boolean, String, JSONObject?) -> Unit,
    ) {
        // This is a POST with an optional JSON body, so it always goes through the CSRF step.
        requestMobileJson(path, "POST", payload, onComplete)
    }

    private fun requestMobileJson(
        path: String,
        method: String,
        payload: JSONObject?,
        onComplete: (Boolean, String, JSONObject?) -> Unit,
    ) {
        Thread {
            try {
                val cookieManager = CookieManager.getInstance()
                // The cookie is read for serverOrigin, not for the full URL, matching where
                // syncCookies stores cookies. A missing cookie fails fast, before any network
                // call.
                val initialCookie = cookieManager.getCookie(serverOrigin).orEmpty()
                if (initialCookie.isBlank()) {
                    runOnUiThread {
                        onComplete(false, "Session belum aktif. Silakan login ulang.", null)
                    }
                    return@Thread
                }

                // For any method except GET, a token is fetched from /mobile/bootstrap. That call
                // can return a new session cookie through syncCookies, so the cookie is read again
                // and refreshedSessionCookie picks the newer one. If nothing is stored, it keeps
                // the initial one.
                val csrfToken = if (method.uppercase(Locale.ROOT) != "GET") csrfToken(initialCookie) else null
                val finalCookie = if (csrfToken != null) {
                    refreshedSessionCookie(initialCookie, cookieManager.getCookie(serverOrigin))
                } else {
                    initialCookie
                }
                // The path is appended to serverBaseUrl, so callers pass paths that start with
                // "/". A null payload sends no body and no Content-Type.
                val response = requestJson(
                    "$serverBaseUrl$path",
                    method.uppercase(Locale.ROOT),
                    finalCookie,
                    csrfToken,
                    payload?.toString(),
                )

                runOnUiThread {
                    onComplete(
                        true,
                        response.optString("message", if (method.uppercase() == "GET") "Data berhasil dimuat." else "Update tersimpan."),
                        response,
                    )
                }
            } catch (expired: MobileSessionExpiredException) {
                notifyAuthorizationEvent(
                    MobileAuthorizationEvent.SessionExpired(expired.message.orEmpty()),
                )
                runOnUiThread {
                    onComplete(false, expired.message.orEmpty(), null)
                }
            } catch (denied: MobilePermissionDeniedException) {
                // This call blocks the worker thread while a fresh bootstrap runs. Its event is
                // posted to the UI queue before the callback below, so the screen receives the
                // updated permissions first.
                refreshAuthorizationAfterDenied(denied.message.orEmpty())
                runOnUiThread {
                    onComplete(false, denied.message.orEmpty(), null)
                }
            } catch (invalid: MobileValidationException) {
                runOnUiThread {
                    onComplete(false, invalid.message.orEmpty(), null)
                }
            } catch (failure: MobileHttpException) {
                runOnUiThread {
                    onComplete(false, failure.message.orEmpty(), null)
                }
            } catch (network: IOException) {
                runOnUiThread {
                    onComplete(false, "NETWORK_ERROR: Sinyal tidak stabil atau server tidak terjangkau.", null)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    onComplete(false, error.message ?: "Update gagal.", null)
                }
            }
        }.start()
    }

    private fun requestMobileMultipart(
        path: String, method: String, fields: Map<String, String>, files: Map<String, File>,
        onComplete: (Boolean, String, JSONObject?) -> Unit,
    ) {
        Thread {
            try {
                val cookie = CookieManager.getInstance().getCookie(serverOrigin).orEmpty()
                // A blank cookie ends the thread after posting a failure, just like the JSON path.
                if (cookie.isBlank()) return@Thread runOnUiThread { onComplete(false, "Session belum aktif. Silakan login ulang.", null) }
                // The boundary is the prefix plus the current millisecond, for example
                // "AlsalioMobile1700000000000". It is written without the leading dashes here and
                // with "--" in the body.
                val boundary = "AlsalioMobile" + System.currentTimeMillis()
                val connection = (URL("$serverBaseUrl$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = method.uppercase(Locale.ROOT); connectTimeout = 20_000
                    // The KTP OCR endpoint gets a 150-second read timeout, while every other
                    // upload gets 30 seconds, because that endpoint can take much longer to
                    // respond.
                    readTimeout = if (path.endsWith("/customer-registrations/ktp-ocr"))
                        150_000
                    else
                        30_000
                    doOutput = true
                    setRequestProperty("Accept", "application/json"); setRequestProperty("X-Requested-With", "XMLHttpRequest")
                    // Every multipart request gets a CSRF token, GET included. This costs a
                    // bootstrap round trip before the upload. As in requestMobileJson, the cookie
                    // is read again afterwards, since that bootstrap can store a new one.
                    setRequestProperty("X-CSRF-TOKEN", csrfToken(cookie)); setRequestProperty("Cookie", refreshedSessionCookie(cookie, CookieManager.getInstance().getCookie(serverOrigin)))
                    // The header uses the bare boundary. Each part below starts with "--" plus the
                    // boundary, and the body ends with "--" plus the boundary plus "--".
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }
                // All text fields are written before any file. Each part is a delimiter line,
                // headers, a blank line, the content and a closing CRLF.
                connection.outputStream.buffered().use { out ->
                    fields.forEach { (name, value) ->
                        out.write("--$boundary\r\n".toByteArray())
                        out.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                        out.write(value.toByteArray()); out.write("\r\n".toByteArray())
                    }
                    files.forEach { (name, file) ->
                        out.write("--$boundary\r\n".toByteArray())
                        out.write("Content-Disposition: form-data; name=\"$name\"; filename=\"${file.name}\"\r\n".toByteArray())
                        // Every file part is labelled image/jpeg, whatever the file's extension.
                        out.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                        // The file is streamed into the body instead of being loaded into memory.
                        // Its stream is closed by use after copying.
                        file.inputStream().use { it.copyTo(out) }; out.write("\r\n".toByteArray())
                    }
                    out.write("--$boundary--\r\n".toByteArray())
                }
                // The output stream is closed when the use block ends, and only then is the
                // response read. No code is passed here, so readJsonResponse fetches responseCode
                // itself.
                val response = readJsonResponse(connection)
                runOnUiThread { onComplete(true, response.optString("message", "Upload tersimpan."), response) }
            } catch (expired: MobileSessionExpiredException) { notifyAuthorizationEvent(MobileAuthorizationEvent.SessionExpired(expired.message.orEmpty())); runOnUiThread { onComplete(false, expired.message.orEmpty(), null) } }
            catch (denied: MobilePermissionDeniedException) { refreshAuthorizationAfterDenied(denied.message.orEmpty()); runOnUiThread { onComplete(false, denied.message.orEmpty(), null) } }
            catch (invalid: MobileValidationException) { runOnUiThread { onComplete(false, invalid.message.orEmpty(), null) } }
            catch (failure: MobileHttpException) { runOnUiThread { onComplete(false, failure.message.orEmpty(), null) } }
            catch (network: IOException) { runOnUiThread { onComplete(false, "NETWORK_ERROR: Sinyal tidak stabil atau server tidak terjangkau.", null) } }
            catch (error: Exception) { runOnUiThread { onComplete(false, error.message ?: "Upload gagal.", null) } }
        }.start()
    }

    /**
     * Default arguments allow a call with no cookie (used by login), no CSRF header, and no body.
     * Only a non-null body turns on output and a JSON Content-Type.
     */
    private fun requestJson(
        url: String,
        method: String,
        cookie: String = "",
        csrfToken: String? = null,
        body: String? = null,
    ): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            if (cookie.isNotBlank()) {
                setRequestProperty("Cookie", cookie)
            }
            if (csrfToken != null) {
                setRequestProperty("X-CSRF-TOKEN", csrfToken)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The body is written inside apply, which opens the connection. That is why every
                // header is set before this line.
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }

        // Reading responseCode sends the request and waits for the status. The code is then passed
        // on, so readJsonResponse does not read it again.
        return readJsonResponse(connection, connection.responseCode)
    }

    private fun readJsonResponse(
        connection: HttpURLConnection,
        knownResponseCode: Int? = null,
    ): JSONObject {
        val responseCode = knownResponseCode ?: connection.responseCode
        // Cookies are stored before the status is checked, so Set-Cookie headers from error
        // responses are kept too.
        syncCookies(connection)
        val text = if (responseCode in 200..299) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            // Non-2xx bodies come from errorStream, which can be null. In that case the text is
            // empty.
            connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        }

        // JSON parsing errors, including an empty error body, are caught, and blank messages are
        // dropped, so the fixed fallback texts below apply.
        val message = runCatching { JSONObject(text).validationMessage() }.getOrNull()?.takeIf { it.isNotBlank() }
        // The status code decides the reaction. ClearSession wipes the cached bootstrap before
        // throwing. RefreshCapabilities throws without touching the session.
        when (mobileAuthorizationReaction(responseCode)) {
            MobileAuthorizationReaction.ClearSession -> {
                sessionManager.clearBootstrap()
                throw MobileSessionExpiredException(
                    responseCode,
                    message ?: "Session login tidak aktif. Silakan login ulang.",
                )
            }
            MobileAuthorizationReaction.RefreshCapabilities -> {
                throw MobilePermissionDeniedException(
                    message
                        ?: "Akses Anda untuk aksi ini sudah tidak tersedia. Muat ulang menu aplikasi.",
                )
            }
            MobileAuthorizationReaction.None -> Unit
        }

        if (responseCode !in 200..299) {
            val safeMessage = message ?: "Server menolak permintaan."
            // A 422 becomes MobileValidationException, and every other non-2xx status becomes
            // MobileHttpException with its code. For example, a 500 with body {"message":"x"}
            // would throw MobileHttpException(500, the validationMessage of that body), or the
            // generic refusal text when that message is blank.
            if (responseCode == 422) {
                throw MobileValidationException(safeMessage)
            }
            throw MobileHttpException(responseCode, safeMessage)
        }

        // A 2xx body that is not valid JSON throws JSONException here, and callers handle it in
        // their generic Exception branch.
        return JSONObject(text)
    }

    /**
     * The token is read from data.security.csrf_token in a bootstrap GET. If any key is missing,
     * getJSONObject or getString throws, and the request fails before it is sent.
     */
    private fun csrfToken(cookie: String): String =
        requestJson("$serverBaseUrl/mobile/bootstrap", "GET", cookie)
            .getJSONObject("data")
            .getJSONObject("security")
            .getString("csrf_token")

    /**
     * This runs on the caller's background thread and blocks it during bootstrap(). On success the
     * denial message goes with the new bootstrap. On a generic failure the same denial message is
     * reused for PermissionRefreshFailed.
     */
    private fun refreshAuthorizationAfterDenied(message: String) {
        try {
            val result = mobileApiClient.bootstrap()
            notifyAuthorizationEvent(
                MobileAuthorizationEvent.PermissionRefreshed(message, result.toNativeBootstrap()),
            )
        } catch (expired: MobileSessionExpiredException) {
            notifyAuthorizationEvent(
                MobileAuthorizationEvent.SessionExpired(expired.message.orEmpty()),
            )
        } catch (_: Exception) {
            notifyAuthorizationEvent(
                MobileAuthorizationEvent.PermissionRefreshFailed(message),
            )
        }
    }

    private fun notifyAuthorizationEvent(event: MobileAuthorizationEvent) {
        // Events are always delivered on the UI thread, whichever thread raises them.
        runOnUiThread { authorizationEventListener?.invoke(event) }
    }

    private fun resolveServerUrl(): String =
        try {
            assets.open("mobile.config.json")
                .bufferedReader()
                .use { reader ->
                    JSONObject(reader.readText()).getJSONObject("server").getString("url")
                }
        } catch (error: Exception) {
            "https://server.example"
        }

    private fun resolveServerOrigin(configuredUrl: String): String =
        try {
            val uri = URL(configuredUrl)
            val port = if (uri.port > 0) ":${uri.port}" else ""
            "${uri.protocol}://${uri.host}$port"
        } catch (error: Exception) {
            "https://server.example"
        }

    private fun resolveServerBaseUrl(configuredUrl: String): String =
        try {
            val uri = URL(configuredUrl)
            val port = if (uri.port > 0) ":${uri.port}" else ""
            val rawPath = uri.path.removeSuffix("/")
            val basePath = if (rawPath.endsWith("/mobile/app")) rawPath.removeSuffix("/mobile/app") else ""
            "${uri.protocol}://${uri.host}$port$basePath"
        } catch (error: Exception) {
            "https://server.example"
        }

    /**
     * This path uses requestJson directly and does not go through mobileApiClient. It caches the
     * bootstrap only after a successful response, and it reports failures only through the
     * callback. No authorization event is raised.
     */
    private fun checkSession(onComplete: (Boolean, String, NativeBootstrap?) -> Unit) {
        Thread {
            try {
                val cookie = CookieManager.getInstance().getCookie(serverOrigin).orEmpty()
                if (cookie.isBlank()) {
                    // With no cookie, any cached bootstrap is cleared, so the screen cannot show
                    // stale account data.
                    sessionManager.clearBootstrap()
                    runOnUiThread {
                        onComplete(false, "Silakan login online lebih dulu untuk mulai menggunakan aplikasi.", null)
                    }
                    return@Thread
                }
                val response = requestJson("$serverBaseUrl/mobile/bootstrap", "GET", cookie)
                sessionManager.cacheBootstrap(response)
                runOnUiThread {
                    onComplete(true, "Session aktif.", response.toNativeBootstrap())
                }
            } catch (_: IOException) {
                runOnUiThread {
                    onComplete(false, "Server tidak dapat dijangkau. Data akun tidak ditampilkan sampai sesi dapat diverifikasi.", null)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    onComplete(false, "Session belum aktif. Silakan login.", null)
                }
            }
        }.start()
    }

    private fun loginFromAndroid(email: String, password: String, onComplete: (Boolean, String, NativeBootstrap?) -> Unit) {
        Thread {
            try {
                // Login posts to serverBaseUrl with no cookie. The session cookie arrives through
                // syncCookies and is read at the next step, before the bootstrap call uses it.
                val loginResponse = requestJson(
                    "$serverBaseUrl/mobile/login",
                    "POST",
                    body = JSONObject()
                        .put("email", email)
                        .put("password", password)
                        .toString(),
                )
                val cookie = CookieManager.getInstance().getCookie(serverOrigin).orEmpty()
                val bootstrapResponse = requestJson("$serverBaseUrl/mobile/bootstrap", "GET", cookie)
                sessionManager.cacheBootstrap(bootstrapResponse)
                runOnUiThread {
                    onComplete(true, loginResponse.optString("message", "Login Android berhasil."), bootstrapResponse.toNativeBootstrap())
                }
            } catch (error: Exception) {
                runOnUiThread {
                    onComplete(false, error.message ?: "Login Android gagal.", null)
                }
            }
        }.start()
    }

    private fun logoutFromAndroid(onComplete: (String) -> Unit) {
        Thread {
            runCatching {
                // The result and any error from the server logout are discarded.
                mobileApiClient.post("/mobile/logout", JSONObject())
            }
            runOnUiThread {
                // Sesi lokal dihapus setelah permintaan logout selesai, berhasil maupun gagal.
                sessionManager.clear {
                    onComplete("Session Android sudah keluar.")
                }
            }
        }.start()
    }

    private fun loadAttendanceBootstrap(
        onComplete: (Boolean, String, AttendanceBootstrap?) -> Unit,
    ) {
        Thread {
            try {
                val bootstrap = attendanceRepository.bootstrap()
                runOnUiThread {
                    onComplete(
                        true,
                        "Session aktif. Kamera depan dan GPS siap digunakan.",
                        bootstrap,
                    )
                }
            } catch (_: IOException) {
                runOnUiThread {
                    onComplete(
                        false,
                        "Mode offline belum siap. Login online sekali dulu agar data presensi tersimpan lokal.",
                        null,
                    )
                }
            } catch (error: Exception) {
                runOnUiThread {
                    onComplete(
                        false,
                        error.message ?: "Session belum aktif. Silakan login.",
                        null,
                    )
                }
            }
        }.start()
    }

    private fun submitNativeAttendance(
        attendanceType: String,
        attendanceMode: String,
        photoBitmap: Bitmap,
        location: AttendanceLocation,
        onComplete: (AttendanceSubmitResult) -> Unit,
    ) {
        Thread {
            try {
                // The repository returns the full result, whether it succeeded or was queued. Only
                // a thrown exception reaches the fallback below.
                val result = attendanceRepository.submit(
                    attendanceType,
                    attendanceMode,
                    photoBitmap,
                    location,
                )
                runOnUiThread { onComplete(result) }
            } catch (error: Exception) {
                // Callback tetap dipanggil dengan antrean terkini saat presensi gagal.
                runOnUiThread {
                    // The fallback result carries the error message and the queue as it is right
                    // now. The queue is loaded on the UI thread inside runOnUiThread.
                    onComplete(
                        AttendanceSubmitResult(
                            false,
                            false,
                            error.message ?: "Presensi gagal disimpan.",
                            null,
                            attendanceRepository.loadQueue(),
                        )
                    )
                }
            }
        }.start()
    }

    private fun syncAttendanceQueue(onComplete: (AttendanceSyncResult) -> Unit) {
        Thread {
            // No try block is used here, so the result, success or not, comes entirely from
            // syncQueue().
            val result = attendanceRepository.syncQueue()
            runOnUiThread { onComplete(result) }
        }.start()
    }

    private fun loadAttendanceQueue(
        onComplete: (List<AttendanceQueueItem>) -> Unit,
    ) {
        // Antrean dimuat langsung di thread pemanggil.
        onComplete(attendanceRepository.loadQueue())
    }

    private fun loadTodayWorkLog(onComplete: (Boolean, String, WorkLog?) -> Unit) {
        Thread {
            try {
                // Errors pass through with their own message. A fixed text is used only when the
                // message is null. The same applies to the save, submit and performance loaders
                // below.
                val log = workLogRepository.today()
                runOnUiThread { onComplete(true, "Laporan kerja hari ini berhasil dimuat.", log) }
            } catch (error: Exception) {
                runOnUiThread { onComplete(false, error.message ?: "Laporan kerja belum tersedia.", null) }
            }
        }.start()
    }

    private fun saveWorkLogDraft(
        base: WorkLog,
        summary: String,
        obstacle: String,
        result: String,
        nextPlan: String,
        onComplete: (Boolean, String, WorkLog?) -> Unit,
    ) {
        Thread {
            try {
                // Draft save and submit take the same inputs and report in the same way. They
                // differ only in which repository call they make.
                val saved = workLogRepository.saveDraft(base, summary, obstacle, result, nextPlan)
                runOnUiThread { onComplete(true, saved.message, saved.workLog) }
            } catch (error: Exception) {
                runOnUiThread { onComplete(false, error.message ?: "Draft laporan kerja gagal disimpan.", null) }
            }
        }.start()
    }

    private fun submitWorkLog(
        base: WorkLog,
        summary: String,
        obstacle: String,
        result: String,
        nextPlan: String,
        onComplete: (Boolean, String, WorkLog?) -> Unit,
    ) {
        Thread {
            try {
                val saved = workLogRepository.submit(base, summary, obstacle, result, nextPlan)
                runOnUiThread { onComplete(true, saved.message, saved.workLog) }
            } catch (error: Exception) {
                runOnUiThread { onComplete(false, error.message ?: "Laporan kerja gagal dikirim.", null) }
            }
        }.start()
    }

    private fun loadPerformanceControl(onComplete: (Boolean, String, PerformanceControlData?) -> Unit) {
        Thread {
            try {
                val data = performanceRepository.controlData()
                runOnUiThread { onComplete(true, "Kontrol kinerja dimuat.", data) }
            } catch (error: Exception) {
                runOnUiThread { onComplete(false, error.message ?: "Kontrol kinerja belum tersedia di server", null) }
            }
        }.start()
    }

    private fun loadEmployeePerformance(employeeId: Long, onComplete: (Boolean, String, EmployeePerformance?) -> Unit) {
        Thread {
            try {
                // The employee ID is passed unchanged to the repository.
                val performance = performanceRepository.employee(employeeId)
                runOnUiThread { onComplete(true, "Detail karyawan dimuat.", performance) }
            } catch (error: Exception) {
                runOnUiThread { onComplete(false, error.message ?: "Detail karyawan belum tersedia di server", null) }
            }
        }.start()
    }

    private fun syncCookies(connection: HttpURLConnection) {
        // The status line's header key is null. A null receiver of equals with ignoreCase gives
        // false, so only Set-Cookie entries are kept, under any capitalization, and repeated
        // headers are flattened into one list.
        val cookies = connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
        // A response without cookies skips the flush.
        if (cookies.isEmpty()) return

        val cookieManager = CookieManager.getInstance()
        // Each cookie is stored under serverOrigin, which is the key that every request reads. The
        // flush then writes them to persistent storage.
        cookies.forEach { cookie -> cookieManager.setCookie(serverOrigin, cookie) }
        cookieManager.flush()
    }
}

/**
 * The cookie read again after the CSRF bootstrap, which may have stored a new session cookie; the
 * first one is kept when nothing is stored any more.
 */
internal fun refreshedSessionCookie(initialCookie: String, currentCookie: String?): String =
    currentCookie?.takeIf { it.isNotBlank() } ?: initialCookie
