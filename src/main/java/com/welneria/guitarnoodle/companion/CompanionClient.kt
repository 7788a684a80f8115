/*
 * Wraps the HTTP calls to the companion service. Each public method builds a request and sends it
 * through call, which adds the token and Accept headers and turns transport exceptions and non-2xx
 * statuses into CompanionResult.Err values carrying message and fix text. Successful bodies go
 * through parse, which decodes a JSON object and maps any decoding or extraction failure to
 * UNREADABLE. Stem splitting takes three calls in order: startStems returns a job id, job polls
 * its status and stem names, and stem downloads one stem's bytes. Uploads are framed by the
 * companion multipart helper with a fresh random boundary per request.
 */
package com.welneria.guitarnoodle.companion

import com.welneria.guitarnoodle.songs.HeardNote
import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Talks to the paired laptop's companion service. Every call happens on the
 *  caller's thread, and every failure leaves here as an error value rather
 *  than an exception. The token rides in a header and is never echoed into
 *  any error text. */
class CompanionClient(
    baseUrl: String,
    private val token: String,
    private val transport: HttpTransport = Transports.factory(),
) {
    private val base = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sends one request and sorts the outcome: a 2xx response comes back as Ok with the raw
     * HttpResult, and everything else becomes Err, so callers never see an exception from the
     * transport.
     */
    private fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String? = null,
        timeoutMs: Int = 15_000,
    ): CompanionResult<HttpResult> {
        val headers = buildMap {
            put("X-GN-Token", token)
            put("Accept", "application/json, audio/wav")
            if (contentType != null) put("Content-Type", contentType)
        }
        val response = try {
            transport.send(HttpRequest(method, base + path, headers, body, timeoutMs))
        } catch (e: IOException) {
            // Only the exception's class name is used, never its message, so no request detail
            // leaks into the error; SocketTimeoutException becomes "SocketTimeout", and an
            // anonymous class with an empty simple name falls back to "no answer".
            return CompanionResult.Err(
                CompanionErrors.offline(e.javaClass.simpleName.removeSuffix("Exception").ifBlank { "no answer" }),
            )
        } catch (e: Exception) {
            return CompanionResult.Err(CompanionErrors.offline(e.javaClass.simpleName))
        }
        if (response.status in 200..299) return CompanionResult.Ok(response)
        // Error answers from the laptop may carry {error, fix} text.
        val detail = runCatching { json.parseToJsonElement(String(response.body)).jsonObject }.getOrNull()
        val message = detail?.get("error")?.jsonPrimitive?.contentOrNull
        val fix = detail?.get("fix")?.jsonPrimitive?.contentOrNull
        // A 401 ignores any body text. For other statuses the body's text wins over the defaults:
        // a 413 with {"error":"Too big"} and no fix gives refused("Too big", "Try again with a
        // different file."), while a 500 with an empty body gives "The laptop answered with an
        // error (500)."
        val error = when (response.status) {
            401 -> CompanionErrors.WRONG_TOKEN
            503, 504 -> CompanionErrors.unavailable(
                message ?: "The laptop service isn't ready.",
                fix ?: "Check the companion window on the laptop, then try again.",
            )
            501 -> CompanionErrors.notInstalled(
                message ?: "That feature isn't installed on the laptop.",
                fix ?: "See the companion README.",
            )
            else -> if (message != null) {
                CompanionErrors.refused(
                    message,
                    fix ?: "Try again with a different file.",
                )
            } else {
                CompanionErrors.refused(
                    "The laptop answered with an error (${response.status}).",
                    "Check the companion window on the laptop, then try again.",
                )
            }
        }
        return CompanionResult.Err(error)
    }

    /**
     * Decodes the body with the platform default charset. Any exception inside f, such as a
     * missing key from getValue, a non-primitive where jsonPrimitive is used, or a null hit by !!,
     * becomes UNREADABLE instead of propagating.
     */
    private fun <T> parse(r: HttpResult, f: JsonObject.() -> T): CompanionResult<T> = try {
        CompanionResult.Ok(json.parseToJsonElement(String(r.body)).jsonObject.f())
    } catch (_: Exception) {
        CompanionResult.Err(CompanionErrors.UNREADABLE)
    }

    private fun <T, R> CompanionResult<T>.then(f: (T) -> CompanionResult<R>): CompanionResult<R> = when (this) {
        is CompanionResult.Ok -> f(value)
        is CompanionResult.Err -> this
    }

    /** What the laptop offers. Short default timeout. */
    fun capabilities(timeoutMs: Int = 3_000): CompanionResult<Capabilities> {
        val r = call("GET", "/capabilities", timeoutMs = timeoutMs)
        return when (r) {
            is CompanionResult.Err -> r
            is CompanionResult.Ok -> parse(r.value) {
                // The transcribe, stems and coach keys must be present or the whole answer is
                // UNREADABLE, but a non-boolean value there reads as false; mock, model and
                // version may be absent.
                Capabilities(
                    transcribe = getValue("transcribe").jsonPrimitive.booleanOrNull ?: false,
                    stems = getValue("stems").jsonPrimitive.booleanOrNull ?: false,
                    coach = getValue("coach").jsonPrimitive.booleanOrNull ?: false,
                    mock = this["mock"]?.jsonPrimitive?.booleanOrNull ?: false,
                    model = this["model"]?.jsonPrimitive?.contentOrNull ?: "",
                    version = this["version"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        }
    }

    /** Send a take's audio; get the transcribed notes back. */
    fun transcribe(audio: ByteArray, filename: String = "take.wav"): CompanionResult<List<HeardNote>> {
        // "gn" plus 32 hex digits; the random value makes it unlikely that the boundary appears
        // inside the audio bytes.
        val boundary = "gn" + UUID.randomUUID().toString().replace("-", "")
        // Case-insensitive, so "TAKE.WAV" is sent as audio/wav and "take.mp3" as
        // application/octet-stream.
        val type = if (filename.endsWith(".wav", true)) "audio/wav" else "application/octet-stream"
        val body = multipart(boundary, "file", filename, type, audio)
        val r = call(
            "POST", "/transcribe", body, "multipart/form-data; boundary=$boundary", timeoutMs = 300_000,
        )
        return when (r) {
            is CompanionResult.Err -> r
            is CompanionResult.Ok -> parse(r.value) {
                // start, end and midi must be numeric. A single bad note makes the whole list
                // UNREADABLE rather than being skipped, and velocity defaults to 80 when absent or
                // non-integer.
                getValue("notes").jsonArray.map { item ->
                    val o = item.jsonObject
                    HeardNote(
                        start = o.getValue("start").jsonPrimitive.doubleOrNull!!,
                        end = o.getValue("end").jsonPrimitive.doubleOrNull!!,
                        midi = o.getValue("midi").jsonPrimitive.intOrNull!!,
                        velocity = o["velocity"]?.jsonPrimitive?.intOrNull ?: 80,
                    )
                }
            }
        }
    }

    /**
     * Caps the payload: the question is cut to 1000 characters, context to 2000, and history to
     * its last 6 pairs with each content cut to 1000; roles are not cut. A 10-turn history sends
     * turns 5 to 10.
     */
    fun coach(
        question: String,
        context: String = "",
        history: List<Pair<String, String>> = emptyList(),
    ): CompanionResult<CoachAnswer> {
        val payload = buildJsonObject {
            put("question", question.take(1000))
            put("context", context.take(2000))
            putJsonArray("history") {
                history.takeLast(6).forEach { (role, content) ->
                    add(buildJsonObject {
                        put("role", role)
                        put("content", content.take(1000))
                    })
                }
            }
        }.toString().toByteArray()
        val r = call("POST", "/coach", payload, "application/json", timeoutMs = 180_000)
        return when (r) {
            is CompanionResult.Err -> r
            is CompanionResult.Ok -> parse(r.value) {
                CoachAnswer(
                    text = getValue("answer").jsonPrimitive.content,
                    model = this["model"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        }
    }

    /** Start a stem-split job; returns a job id to poll. */
    fun startStems(audio: ByteArray, filename: String): CompanionResult<String> {
        // Unlike transcribe, this always sends application/octet-stream, whatever the extension.
        val boundary = "gn" + UUID.randomUUID().toString().replace("-", "")
        val body = multipart(boundary, "file", filename, "application/octet-stream", audio)
        val r = call(
            "POST", "/stems", body, "multipart/form-data; boundary=$boundary", timeoutMs = 120_000,
        )
        return when (r) {
            is CompanionResult.Err -> r
            is CompanionResult.Ok -> parse(r.value) { getValue("job").jsonPrimitive.content }
        }
    }

    fun job(id: String): CompanionResult<StemJob> {
        // Keeps only letters and digits so the id cannot add path segments or a query: "ab/../c?x"
        // becomes "abc".
        val safe = id.filter { it.isLetterOrDigit() }
        val r = call("GET", "/jobs/$safe", timeoutMs = 10_000)
        return when (r) {
            is CompanionResult.Err -> r
            is CompanionResult.Ok -> parse(r.value) {
                // Only status is required; a missing or non-array stems gives an empty list, and
                // error and fix stay null when absent.
                StemJob(
                    status = getValue("status").jsonPrimitive.content,
                    stems = (this["stems"] as? JsonArray)
                        ?.map { it.jsonPrimitive.content } ?: emptyList(),
                    error = this["error"]?.jsonPrimitive?.contentOrNull,
                    fix = this["fix"]?.jsonPrimitive?.contentOrNull,
                )
            }
        }
    }

    fun stem(id: String, name: String): CompanionResult<ByteArray> {
        val safeId = id.filter { it.isLetterOrDigit() }
        // Letters, digits, "_" and "-" survive and ".wav" is appended, so a name passed as
        // "bass.wav" is requested as "basswav.wav".
        val safeName = name.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        val r = call("GET", "/jobs/$safeId/stems/$safeName.wav", timeoutMs = 120_000)
        return when (r) {
            is CompanionResult.Err -> r
            is CompanionResult.Ok -> CompanionResult.Ok(r.value.body)
        }
    }

    private fun unusedForImports(): JsonPrimitive = JsonPrimitive("")

    companion object {
        /** Build a client from raw user-entered strings — URL gate first. */
        fun from(url: String, token: String): CompanionClient? {
            // Returns null when CompanionConfig.normalize rejects the URL or the token is blank;
            // the token is trimmed before use.
            val base = CompanionConfig.normalize(url) ?: return null
            if (token.isBlank()) return null
            return CompanionClient(base, token.trim())
        }

        fun multipart(
            boundary: String,
            field: String,
            filename: String,
            contentType: String,
            data: ByteArray,
        ): ByteArray {
            // Characters that could break the quoted header, such as quotes or slashes, become
            // "_", the name is capped at 80 characters, and an empty or all-space name becomes
            // "file": "my\"take\".wav" becomes "my_take_.wav".
            val safeName = filename.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(80).ifBlank { "file" }
            val head = buildString {
                append("--$boundary\r\n")
                append("Content-Disposition: form-data; name=\"$field\"; filename=\"$safeName\"\r\n")
                append("Content-Type: $contentType\r\n\r\n")
            }.toByteArray()
            val tail = "\r\n--$boundary--\r\n".toByteArray()
            // One part only: opening boundary, part headers, a blank line, raw data, then the
            // closing "--boundary--" line, all with CRLF line ends.
            return head + data + tail
        }
    }
}
