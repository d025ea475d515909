/*
 * Sends JSON and multipart HTTP requests to the server at the session's base URL and turns every
 * reply into a JSONObject or a typed exception. Reads send the stored session cookie. Writes first
 * call bootstrap to get a CSRF token, and bootstrap caches its reply in SessionManager, so each
 * write also refreshes that cache. Every response goes through readJsonResponse, which syncs
 * cookies, handles authorization statuses first, and then rejects any other non-2xx status. The
 * small query helpers just hand off to SessionManager.
 */
package com.alsalio.teknisi.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MobileApiClient(private val sessionManager: SessionManager) {
    /**
     * Reads send only the cookie and no CSRF token, so a GET is a single request.
     */
    fun get(path: String): JSONObject = request(path, "GET", sessionManager.requireCookie())

    fun post(path: String, payload: JSONObject): JSONObject {
        val cookie = sessionManager.requireCookie()
        // The CSRF token comes from a fresh bootstrap GET, so every POST or PUT costs two requests
        // and also re-caches the bootstrap. That bootstrap can store a new session cookie, so the
        // cookie is read again after it.
        val token = csrfToken(cookie)
        return request(path, "POST", sessionManager.cookie().ifBlank { cookie }, token, payload.toString())
    }

    fun put(path: String, payload: JSONObject): JSONObject {
        val cookie = sessionManager.requireCookie()
        val token = csrfToken(cookie)
        return request(path, "PUT", sessionManager.cookie().ifBlank { cookie }, token, payload.toString())
    }

    fun multipart(
        path: String,
        method: String,
        payload: JSONObject,
        files: Map<String, File>,
    ): JSONObject {
        val cookie = sessionManager.requireCookie()
        // The boundary is the text AlsalioQueue followed by the current milliseconds. Each part
        // opens with "--" plus the boundary, and the body ends with the same boundary followed by
        // "--".
        val boundary = "AlsalioQueue${System.currentTimeMillis()}"
        // Uploads get longer timeouts (20 s connect, 30 s read) than the 15 s and 20 s used by
        // requestAbsolute.
        val connection = (URL(sessionManager.serverBaseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method.uppercase()
            connectTimeout = 20_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            // This runs a full bootstrap request before this connection sends anything, and the
            // cookie that it may have renewed is read again.
            setRequestProperty("X-CSRF-TOKEN", csrfToken(cookie))
            setRequestProperty("Cookie", sessionManager.cookie().ifBlank { cookie })
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // The whole body is written and the stream closed before readJsonResponse reads the
        // status. Each payload value is sent as plain text through optString, and fields come
        // before files.
        connection.outputStream.buffered().use { output ->
            payload.keys().forEach { key ->
                output.write("--$boundary\r\n".toByteArray())
                output.write("Content-Disposition: form-data; name=\"$key\"\r\n\r\n".toByteArray())
                output.write(payload.optString(key).toByteArray())
                output.write("\r\n".toByteArray())
            }
            // Each file becomes a part that carries its own file name, is declared as image/jpeg,
            // and is streamed from disk into the buffered output.
            files.forEach { (key, file) ->
                output.write("--$boundary\r\n".toByteArray())
                output.write(
                    "Content-Disposition: form-data; name=\"$key\"; filename=\"${file.name}\"\r\n".toByteArray()
                )
                output.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                file.inputStream().use { it.copyTo(output) }
                output.write("\r\n".toByteArray())
            }
            output.write("--$boundary--\r\n".toByteArray())
        }
        return readJsonResponse(connection)
    }

    fun login(email: String, password: String): JSONObject {
        val payload = JSONObject().put("email", email).put("password", password)
        // Login posts to the base URL like every other call, and sends no cookie or CSRF token.
        return requestAbsolute(sessionManager.serverBaseUrl + "/mobile/login", "POST", body = payload.toString())
    }

    /**
     * The reply is cached before it is returned, so csrfToken and every write that calls it
     * overwrite the cached bootstrap.
     */
    fun bootstrap(cookie: String = sessionManager.requireCookie()): JSONObject =
        request("/mobile/bootstrap", "GET", cookie).also { sessionManager.cacheBootstrap(it) }

    fun cachedBootstrap(): JSONObject? = sessionManager.cachedBootstrap()

    fun hasCachedBootstrap(): Boolean = sessionManager.hasCachedSession()

    fun hasActiveCookie(): Boolean = sessionManager.cookie().isNotBlank()

    fun sessionIdentity(): MobileSessionIdentity? = sessionManager.cachedIdentity()

    fun hasCapability(path: String): Boolean = sessionManager.hasCachedCapability(path)

    /**
     * The token is read from data.security.csrf_token. If any of these keys is missing,
     * getJSONObject or getString throws a JSONException.
     */
    fun csrfToken(cookie: String = sessionManager.requireCookie()): String = bootstrap(cookie)
        .getJSONObject("data").getJSONObject("security").getString("csrf_token")

    fun request(
        path: String,
        method: String,
        cookie: String = "",
        csrfToken: String? = null,
        body: String? = null,
    ): JSONObject {
        // The path is joined to the base URL as it stands, so it needs a leading slash, as in
        // /mobile/bootstrap.
        return requestAbsolute(sessionManager.serverBaseUrl + path, method, cookie, csrfToken, body)
    }

    fun requestAbsolute(
        url: String,
        method: String,
        cookie: String = "",
        csrfToken: String? = null,
        body: String? = null,
    ): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method.uppercase()
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            // A blank cookie adds no Cookie header at all, which is how login sends no session.
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
            if (csrfToken != null) setRequestProperty("X-CSRF-TOKEN", csrfToken)
            // The body is written inside apply, so the request is sent here. With no body, nothing
            // is written and the request goes out when readJsonResponse reads the status.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        return readJsonResponse(connection)
    }

    private fun readJsonResponse(connection: HttpURLConnection): JSONObject {
        // Reading responseCode completes the exchange. Cookies are synced before any exception is
        // thrown, so error replies still update the session.
        val status = connection.responseCode
        sessionManager.syncCookies(connection)
        val text = if (status in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            // If errorStream is null, the text becomes empty, and serverMessage below becomes
            // null.
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        // A body that is not JSON, or a blank message, gives null, and the fixed fallback text is
        // used instead.
        val serverMessage = runCatching { JSONObject(text).validationMessage() }.getOrNull()?.takeIf { it.isNotBlank() }
        // Authorization is checked before the generic status check, so a 401, 419 or 403 never
        // becomes a MobileHttpException.
        when (mobileAuthorizationReaction(status)) {
            MobileAuthorizationReaction.ClearSession -> {
                // The cached bootstrap is cleared before the throw, so the expired session cannot
                // be reused from the cache.
                sessionManager.clearBootstrap()
                throw MobileSessionExpiredException(
                    status,
                    serverMessage ?: "Session login tidak aktif. Silakan login ulang.",
                )
            }
            MobileAuthorizationReaction.RefreshCapabilities -> throw MobilePermissionDeniedException(
                serverMessage ?: "Akses Anda untuk aksi ini sudah tidak tersedia. Muat ulang menu aplikasi.",
            )
            MobileAuthorizationReaction.None -> Unit
        }
        if (status !in 200..299) {
            val message = serverMessage ?: "Server menolak permintaan."
            // Status 422 is the only non-authorization status that gets its own exception type.
            if (status == 422) {
                throw MobileValidationException(message)
            } else {
                throw MobileHttpException(status, message)
            }
        }
        // A 2xx reply must be a JSON object. An empty or non-JSON body makes this constructor
        // throw a JSONException.
        return JSONObject(text)
    }
}

/**
 * The statuses 401 and 419 both mean the login is gone, while 403 keeps the session but reports
 * that the action is no longer allowed.
 */
fun mobileAuthorizationReaction(statusCode: Int): MobileAuthorizationReaction = when (statusCode) {
    401, 419 -> MobileAuthorizationReaction.ClearSession
    403 -> MobileAuthorizationReaction.RefreshCapabilities
    else -> MobileAuthorizationReaction.None
}

/**
 * Takes only the first message for each field and skips empty arrays. For example, message
 * "Invalid" with errors {email:["Required","Bad"], phone:[]} gives "Invalid\nRequired".
 */
fun JSONObject.validationMessage(): String {
    val base = optString("message")
    val errors = optJSONObject("errors") ?: return base
    val details = mutableListOf<String>()
    errors.keys().forEach { field ->
        val messages = errors.optJSONArray(field)
        if (messages != null && messages.length() > 0) {
            details.add(messages.optString(0))
        }
    }
    // Blank parts are dropped, so a missing message returns only the details, and if both are
    // empty the result is "".
    return listOf(base, details.joinToString("\n"))
        .filter { it.isNotBlank() }
        .joinToString("\n")
}
