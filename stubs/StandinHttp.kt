// Stand-in for the mobile API server (not the real server): in-memory, for local runs and tests.
// HTTP plumbing: one exchange, its JSON or multipart body, and the reply written back.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A finished answer: built under the store lock, written after it is released. */
internal class StandinReply(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

internal fun jsonReply(status: Int, body: JSONObject, headers: Map<String, String> = emptyMap()) =
    StandinReply(status, "application/json; charset=utf-8", body.toString().toByteArray(), headers)

internal fun message(text: String, data: Any? = null): JSONObject =
    JSONObject().put("message", text).apply { if (data != null) put("data", data) }

/** Thrown by handlers; answered as {"message", "errors"?} with [status]. */
internal class StandinFail(val status: Int, text: String, private val errors: JSONObject? = null) : Exception(text) {
    fun reply() = jsonReply(status, message(message.orEmpty()).apply { if (errors != null) put("errors", errors) })
}

/** A 422 whose errors are {"field": ["text"]}, one entry per pair. */
internal fun invalid(text: String, vararg fieldErrors: Pair<String, String>): Nothing = throw StandinFail(422, text,
    if (fieldErrors.isEmpty()) null else JSONObject().apply { fieldErrors.forEach { (k, v) -> put(k, JSONArray().put(v)) } })

/** Text fields and uploaded files of a request body. */
internal class StandinForm(val fields: Map<String, String>, val files: Map<String, ByteArray>) {
    fun has(key: String) = key in fields
    fun text(key: String) = fields[key].orEmpty().trim()
}

internal class StandinCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.path
    private val body: ByteArray = exchange.requestBody.readBytes()
    val origin = "http://" + (header("Host") ?: "127.0.0.1:${StandinServer.PORT}")

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun query(name: String): String = exchange.requestURI.rawQuery.orEmpty().split('&')
        .map { pair -> pair.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) } }
        .firstOrNull { it[0] == name }?.getOrNull(1).orEmpty()

    /** Looks through every Cookie header; each may hold several `k=v; k2=v2` pairs. */
    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim().split('=', limit = 2) }
        .firstOrNull { it.size == 2 && it[0] == name }?.get(1)

    fun json(): JSONObject {
        val text = String(body, Charsets.UTF_8)
        return try {
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (_: JSONException) {
            throw StandinFail(422, "Format JSON tidak valid.")
        }
    }

    /** JSON values become text (null becomes ""); multipart parts are text fields or, with a filename, files. */
    fun form(): StandinForm {
        val type = header("Content-Type").orEmpty()
        if (!type.startsWith("multipart/form-data", ignoreCase = true)) {
            val json = json()
            return StandinForm(json.keys().asSequence().associateWith { if (json.isNull(it)) "" else json.get(it).toString() }, emptyMap())
        }
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: throw StandinFail(422, "Boundary multipart tidak ada.")
        val fields = LinkedHashMap<String, String>()
        val files = LinkedHashMap<String, ByteArray>()
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the split.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = part.substring(0, headEnd)
            val content = part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (Regex(";\\s*filename=").containsMatchIn(head)) files[name] = content else fields[name] = String(content, Charsets.UTF_8)
        }
        return StandinForm(fields, files)
    }

    fun send(reply: StandinReply) {
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
    }
}
