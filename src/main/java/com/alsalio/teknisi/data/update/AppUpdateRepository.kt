/*
 * Fetches a JSON release manifest from an update server, reads its fields with regex-based
 * helpers, then downloads and verifies the APK it names. Both network paths go through
 * openConnection, which rechecks the scheme and turns off redirects, and ensureSuccessful, which
 * rejects any non-2xx reply. A download checks free space, streams bytes with progress, compares
 * the byte count and SHA-256 against the manifest, and deletes the destination on any failure.
 * Failures surface as AppUpdateException with a user-facing message; allowDevelopmentHttp lets
 * plain http pass for both manifest and APK addresses.
 */
package com.alsalio.teknisi.data.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class AppUpdateRepository(
    private val allowDevelopmentHttp: Boolean = false
) {
    fun fetch(serverOrigin: String): AppUpdateInfo {
        // The millisecond timestamp gives each request a distinct URL, which with the no-cache
        // headers keeps an intermediate cache from serving an older manifest. A malformed origin
        // makes this constructor throw before the try block, so that error is not wrapped.
        val url = URL(
            "$serverOrigin/rilis/latest.json?t=${System.currentTimeMillis()}"
        )
        validateUrl(url)

        val connection = openConnection(url)
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Pragma", "no-cache")
        try {
            ensureSuccessful(connection)
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            return parse(raw)
        } catch (error: AppUpdateException) {
            throw error
        } catch (error: IOException) {
            throw AppUpdateException(
                "Jaringan tidak tersedia atau server pembaruan tidak dapat dihubungi.",
                error
            )
        } finally {
            // Runs on success and on every failure, so no connection is left open.
            connection.disconnect()
        }
    }

    @Throws(AppUpdateException::class, IOException::class, NoSuchAlgorithmException::class)
    fun download(
        serverOrigin: String,
        update: AppUpdateInfo,
        destination: File,
        onProgress: (Int) -> Unit
    ) {
        // Any file left from an earlier attempt is removed first, so stale bytes are never hashed
        // as if they were this download.
        destination.parentFile?.mkdirs()
        destination.delete()
        val connection = openConnection(resolveApkUrl(serverOrigin, update.apkUrl))

        try {
            ensureSuccessful(connection)
            // The manifest size wins when positive; otherwise Content-Length is used, which is -1
            // when unknown, and then both the space check and progress reports are skipped.
            val declaredSize = if (update.size > 0L) update.size else connection.contentLengthLong
            if (declaredSize > 0L && destination.parentFile != null) {
                val freeSpace = destination.parentFile!!.usableSpace
                if (freeSpace < declaredSize) {
                    throw AppUpdateException(
                        "Ruang penyimpanan tidak cukup untuk mengunduh pembaruan."
                    )
                }
            }

            connection.inputStream.use { input ->
                var bytesRead = 0L
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytesRead += read
                        if (declaredSize > 0L) {
                            // Progress is a whole percent, e.g. 512000 of 2048000 bytes gives 25;
                            // coerceIn caps it at 100 when the server sends more bytes than
                            // declared.
                            onProgress(((bytesRead * 100L) / declaredSize).toInt().coerceIn(0, 100))
                        }
                    }
                }
                // Exact-size enforcement applies only when the manifest gives a positive size; a
                // size of 0 means trust the hash alone.
                if (update.size > 0L && bytesRead != update.size) {
                    throw AppUpdateException(
                        "Ukuran APK tidak sesuai dengan informasi dari server."
                    )
                }
            }

            // Hashed from the file on disk after both streams are closed; the hex comparison
            // ignores case because sha256 returns lower case while the manifest may use upper.
            if (!sha256(destination).equals(update.sha256, ignoreCase = true)) {
                throw AppUpdateException(
                    "Verifikasi keamanan APK gagal. File pembaruan telah dihapus."
                )
            }
        } catch (error: AppUpdateException) {
            // Deleting here keeps a rejected or partial APK from remaining where an installer
            // could pick it up.
            destination.delete()
            throw error
        } catch (error: IOException) {
            destination.delete()
            throw AppUpdateException(
                "Unduhan pembaruan gagal. Periksa jaringan dan coba lagi.",
                error
            )
        } finally {
            connection.disconnect()
        }
    }

    @Throws(AppUpdateException::class)
    fun parse(rawJson: String): AppUpdateInfo = try {
        // A cheap shape check; failed require calls throw IllegalArgumentException, which the
        // catch below wraps.
        require(rawJson.trim().startsWith('{') && rawJson.trim().endsWith('}'))

        val versionCode = rawJson.jsonLong("versionCode")
        val versionName = rawJson.jsonString("versionName").trim()
        val apkUrl = rawJson.jsonString("apkUrl").trim()
        val sha256 = rawJson.jsonString("sha256").trim()
        val size = rawJson.jsonLong("size")

        require(versionCode > 0L && versionName.isNotBlank() && apkUrl.isNotBlank())
        // The digest must be exactly 64 hex characters, the length of a SHA-256 hex string.
        require(size >= 0L && sha256.matches(Regex("[0-9a-fA-F]{64}")))

        AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            sha256 = sha256,
            size = size,
            mandatory = rawJson.jsonBoolean("mandatory", false),
            publishedAt = rawJson.jsonString("publishedAt", default = ""),
            releaseNotes = rawJson.jsonString("releaseNotes", default = "")
        )
    } catch (error: Exception) {
        // Keeps AppUpdateException messages intact while any other error, such as a missing field,
        // gets the generic invalid-manifest message.
        if (error is AppUpdateException) throw error
        throw AppUpdateException("Informasi pembaruan dari server tidak valid.", error)
    }

    fun resolveApkUrl(serverOrigin: String, apkUrl: String): URL = try {
        val resolved = URI("$serverOrigin/")
            .resolve(apkUrl)
        val hasAllowedScheme = resolved.scheme.equals("https", ignoreCase = true) ||
            (allowDevelopmentHttp && resolved.scheme.equals("http", ignoreCase = true))
        if (!hasAllowedScheme || resolved.host.isNullOrBlank()) {
            throw AppUpdateException("Alamat APK tidak aman atau tidak valid.")
        }
        resolved.toURL()
    } catch (error: AppUpdateException) {
        throw error
    } catch (error: Exception) {
        throw AppUpdateException("Alamat APK tidak valid.", error)
    }

    private fun validateUrl(url: URL) {
        val secure = url.protocol.equals("https", ignoreCase = true)
        val development = url.protocol.equals("http", ignoreCase = true)
        if ((!secure && !(development && allowDevelopmentHttp)) || url.host.isBlank()) {
            throw AppUpdateException("Alamat server pembaruan tidak aman atau tidak valid.")
        }
    }

    private fun openConnection(url: URL): HttpURLConnection {
        validateUrl(url)
        // Redirects are off so a response cannot move the request to another host or scheme;
        // ensureSuccessful then turns any 3xx into an error.
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = false
        }
    }

    private fun ensureSuccessful(connection: HttpURLConnection) {
        val code = connection.responseCode
        if (code in 300..399) {
            throw AppUpdateException(
                "Server pembaruan mengalihkan permintaan. URL rilis harus langsung dan aman."
            )
        }
        if (code !in 200..299) {
            throw AppUpdateException(
                "Server pembaruan merespons dengan HTTP $code."
            )
        }
    }

    // Returns the raw JSON value token (quoted string, integer, boolean or null) for a top-level-looking key.
    private fun String.jsonToken(key: String): String? = Regex(
        """"${Regex.escape(key)}"\s*:\s*("(?:\\.|[^"\\])*"|-?[0-9]+|true|false|null)"""
    ).find(this)?.groupValues?.get(1)

    /**
     * A quoted number such as "12" does not parse as a Long, so it counts as missing.
     */
    private fun String.jsonLong(key: String): Long =
        jsonToken(key)?.toLongOrNull() ?: throw IllegalArgumentException("Missing numeric field $key")

    /**
     * A token of null or any non-boolean token falls back to the default.
     */
    private fun String.jsonBoolean(key: String, default: Boolean): Boolean = when (jsonToken(key)) {
        "true" -> true
        "false" -> false
        null -> default
        else -> default
    }

    private fun String.jsonString(key: String, default: String? = null): String {
        // A missing key returns the default when one is given and throws otherwise; a JSON null
        // token is not quoted, so it fails the check below.
        val token = jsonToken(key) ?: return default
            ?: throw IllegalArgumentException("Missing string field $key")
        require(token.startsWith('"') && token.endsWith('"')) { "Invalid string field $key" }
        val builder = StringBuilder()
        var index = 1
        // Starts after the opening quote and stops before the closing one at lastIndex.
        while (index < token.lastIndex) {
            val char = token[index]
            if (char != '\\') {
                builder.append(char)
                index += 1
                continue
            }
            val escape = token[index + 1]
            builder.append(
                when (escape) {
                    '"', '\\', '/' -> escape
                    'b' -> '\b'
                    'f' -> '\u000C'
                    'n' -> '\n'
                    'r' -> '\r'
                    't' -> '\t'
                    'u' -> token.substring(index + 2, index + 6).toInt(16).toChar().also {
                        index += 4
                    }
                    else -> throw IllegalArgumentException("Invalid JSON escape")
                }
            )
            index += 2
        }
        return builder.toString()
    }

    companion object {
        /**
         * Strictly greater, so an equal version code is not an update.
         */
        fun isUpdateAvailable(currentVersionCode: Long, latestVersionCode: Long): Boolean =
            latestVersionCode > currentVersionCode

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lower-case hex digits, giving 64 characters for SHA-256.
            return digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
