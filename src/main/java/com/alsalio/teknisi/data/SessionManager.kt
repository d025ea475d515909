/*
 * Holds the mobile session: WebView cookies for the configured server origin, plus a bootstrap
 * JSON cached in private preferences. The server URL is read once from a bundled config asset,
 * with a fixed fallback URL. The origin and base URL are derived from it. Identity and capability
 * checks read the cached bootstrap, so they return null or false until cacheBootstrap has stored a
 * response.
 */
package com.alsalio.teknisi.data

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import java.net.HttpURLConnection
import org.json.JSONObject

class SessionManager(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("alsalio_mobile_session", Context.MODE_PRIVATE)
    val serverUrl = resolveServerUrl(context)
    val serverOrigin = resolveServerOrigin(serverUrl)
    val serverBaseUrl = resolveServerBaseUrl(serverUrl)

    init {
        CookieManager.getInstance().setAcceptCookie(true)
    }

    fun cookie(): String = CookieManager.getInstance().getCookie(serverOrigin).orEmpty()
    fun requireCookie(): String = cookie().ifBlank {
        throw IllegalStateException("Session belum aktif. Silakan login ulang.")
    }

    /**
     * Copies every Set-Cookie header, matched case-insensitively, into the cookie store under the
     * server origin and flushes it. If there are no such headers, nothing is written.
     */
    fun syncCookies(connection: HttpURLConnection) {
        val headers = connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
        if (headers.isEmpty()) return
        val manager = CookieManager.getInstance()
        headers.forEach { manager.setCookie(serverOrigin, it) }
        manager.flush()
    }

    fun cacheBootstrap(response: JSONObject) {
        preferences.edit()
            .putString("bootstrap_json", response.toString())
            .putLong("bootstrap_cached_at", System.currentTimeMillis())
            .apply()
    }

    fun cachedBootstrap(): JSONObject? {
        val value = preferences.getString("bootstrap_json", null) ?: return null
        return runCatching { JSONObject(value) }.getOrNull()
    }

    fun hasCachedSession(): Boolean = cachedBootstrap() != null

    /**
     * With the default TTL of 300000 ms, a cache written at 1000 is stale from 301000 on. A cache
     * that was never written reads as 0 and is always stale.
     */
    fun isBootstrapStale(
        ttlMillis: Long = DEFAULT_BOOTSTRAP_TTL_MILLIS,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val cachedAt = preferences.getLong("bootstrap_cached_at", 0L)
        return isBootstrapTimestampStale(cachedAt, nowMillis, ttlMillis)
    }

    /**
     * Needs both user id and owner id above zero. A missing capability version becomes an empty
     * string rather than null.
     */
    fun cachedIdentity(): MobileSessionIdentity? {
        val data = cachedBootstrap()?.optJSONObject("data") ?: return null
        val user = data.optJSONObject("user") ?: return null
        val userId = user.optInt("id", 0)
        val ownerId = user.optInt("owner_id", 0)
        val version = data.optJSONObject("capabilities")?.optString("version").orEmpty()
        return if (userId > 0 && ownerId > 0) {
            MobileSessionIdentity(userId = userId, ownerId = ownerId, capabilityVersion = version)
        } else {
            null
        }
    }

    /**
     * Walks the dot path through nested capability objects. "work.submit_daily_report" reads
     * capabilities.work.submit_daily_report. Only a JSON boolean true passes; a string "true", the
     * number 1 or a missing key returns false.
     */
    fun hasCachedCapability(path: String): Boolean {
        val capabilities = cachedBootstrap()
            ?.optJSONObject("data")
            ?.optJSONObject("capabilities")
            ?: return false
        var current: Any = capabilities
        path.split('.').forEach { key ->
            current = (current as? JSONObject)?.opt(key) ?: return false
        }
        return current == true
    }

    fun clearBootstrap() {
        preferences.edit().remove("bootstrap_json").remove("bootstrap_cached_at").apply()
    }

    companion object {
        const val DEFAULT_BOOTSTRAP_TTL_MILLIS = 5 * 60_000L
    }

    /**
     * Preferences are cleared and the callback runs only after cookie removal reports back, so the
     * callback sees both stores emptied.
     */
    fun clear(callback: () -> Unit) {
        CookieManager.getInstance().removeAllCookies {
            CookieManager.getInstance().flush()
            preferences.edit().clear().apply()
            callback()
        }
    }

    /**
     * A missing asset, bad JSON or missing server.url all fall back to the fixed URL.
     */
    private fun resolveServerUrl(context: Context): String = try {
        context.assets.open("mobile.config.json").bufferedReader().use { it.readText() }
            .let(::JSONObject)
            .getJSONObject("server").getString("url")
    } catch (error: Exception) {
        "https://app.example"
    }

    private fun resolveServerOrigin(configuredUrl: String): String = try {
        val uri = java.net.URL(configuredUrl)
        val port = if (uri.port > 0) ":${uri.port}" else ""
        "${uri.protocol}://${uri.host}$port"
    } catch (error: Exception) {
        "https://app.example"
    }

    private fun resolveServerBaseUrl(configuredUrl: String): String = try {
        val uri = java.net.URL(configuredUrl)
        val port = if (uri.port > 0) ":${uri.port}" else ""
        val origin = "${uri.protocol}://${uri.host}$port"
        val path = uri.path.removeSuffix("/")
        // Only a path ending in /mobile/app keeps its prefix; any other path is dropped.
        val basePath = if (path.endsWith("/mobile/app")) path.removeSuffix("/mobile/app") else ""
        "$origin$basePath"
    } catch (error: Exception) {
        "https://app.example"
    }
}

/**
 * A timestamp at or below zero counts as never cached. Otherwise the cache is stale once the
 * elapsed time reaches the TTL.
 */
fun isBootstrapTimestampStale(cachedAtMillis: Long, nowMillis: Long, ttlMillis: Long): Boolean =
    cachedAtMillis <= 0L || nowMillis - cachedAtMillis >= ttlMillis
