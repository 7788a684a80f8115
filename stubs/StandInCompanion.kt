package com.welneria.guitarnoodle.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welneria.guitarnoodle.recorder.WavFile
import java.net.BindException
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * STAND-IN for the laptop companion server (speech-to-notes, stem separation and an LLM coach run
 * on the user's laptop; none of it can be had here). A small HTTP server on 127.0.0.1 answering the
 * calls CompanionClient makes, each checking the X-GN-Token header and answering errors as
 * {error, fix}:
 * - GET /capabilities: everything on, `mock: true`.
 * - POST /transcribe (multipart WAV): notes found by a plain autocorrelation pitch tracker.
 * - POST /coach (JSON question, context, history): an answer built from the question and the
 *   practice numbers in the context.
 * - POST /stems (multipart WAV) → a job id; GET /jobs/{id}; GET /jobs/{id}/stems/{name}.wav: the
 *   job splits the WAV into vocals, drums, bass and other with plain filters.
 * Start it alone with [main] (it prints its URL and token); the start and tests call [start].
 */
object StandInCompanion {
    const val DEFAULT_PORT = 8765
    const val DEFAULT_TOKEN = "noodle-stand-in"
    private val STEMS = listOf("vocals", "drums", "bass", "other")

    @Volatile var url = ""
        private set
    @Volatile var token = ""
        private set
    private var server: HttpServer? = null
    private val jobs = ConcurrentHashMap<String, Job>()
    private val json = Json { ignoreUnknownKeys = true }

    private class Job {
        @Volatile var status = "running"
        @Volatile var error: String? = null
        @Volatile var stems: Map<String, ByteArray> = emptyMap()
    }

    /** Starts the server once on 127.0.0.1: [port] if free, else any free port. Returns its URL. */
    @Synchronized fun start(port: Int = DEFAULT_PORT, token: String = DEFAULT_TOKEN): String {
        if (server != null) return url
        val s = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (_: BindException) {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-companion").apply { isDaemon = true } }
        s.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { fail(ex, 500, "The companion hit a problem: ${it.message}", "Try again.") }; ex.close() }
        s.start()
        server = s
        this.token = token
        url = "http://127.0.0.1:${s.address.port}"
        println("Stand-in companion at $url, token $token")
        return url
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-GN-Token") != token) {
            return fail(ex, 401, "Wrong token.", "Use the token the companion printed when it started.")
        }
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val jobPath = Regex("/jobs/([A-Za-z0-9]+)").matchEntire(path)
        val stemPath = Regex("/jobs/([A-Za-z0-9]+)/stems/([A-Za-z0-9_-]+)\\.wav").matchEntire(path)
        when {
            method == "GET" && path == "/capabilities" -> send(ex, 200, buildJsonObject {
                put("transcribe", true); put("stems", true); put("coach", true)
                put("mock", true); put("model", "stand-in"); put("version", "stand-in 1")
            })
            method == "POST" && path == "/transcribe" -> {
                val wav = upload(ex) ?: return
                send(ex, 200, buildJsonObject {
                    putJsonArray("notes") {
                        for (n in track(wav)) add(buildJsonObject {
                            put("start", n.start); put("end", n.end); put("midi", n.midi); put("velocity", n.velocity)
                        })
                    }
                })
            }
            method == "POST" && path == "/coach" -> {
                val body = runCatching { json.parseToJsonElement(String(ex.requestBody.readBytes())).jsonObject }.getOrNull()
                val question = body?.get("question")?.jsonPrimitive?.contentOrNull
                if (question.isNullOrBlank()) return fail(ex, 400, "No question was sent.", "Type a question, then ask again.")
                val context = body["context"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val asked = (body["history"] as? JsonArray)?.count {
                    (it as? JsonObject)?.get("role")?.jsonPrimitive?.contentOrNull == "user"
                } ?: 0
                send(ex, 200, buildJsonObject { put("answer", coach(question, context, asked)); put("model", "stand-in") })
            }
            method == "POST" && path == "/stems" -> {
                val wav = upload(ex) ?: return
                val id = UUID.randomUUID().toString().replace("-", "")
                val job = Job()
                jobs[id] = job
                // The split runs apart from the request, as a laptop's long job would.
                Thread {
                    try {
                        job.stems = split(wav).mapValues { (_, pcm) -> WavFile.encode(pcm, wav.sampleRate) }
                        job.status = "done"
                    } catch (t: Throwable) {
                        job.error = "The split failed: ${t.message}"; job.status = "error"
                    }
                }.apply { isDaemon = true }.start()
                send(ex, 200, buildJsonObject { put("job", id) })
            }
            method == "GET" && jobPath != null -> {
                val job = jobs[jobPath.groupValues[1]] ?: return fail(ex, 404, "No such job.", "Send the song again.")
                send(ex, 200, buildJsonObject {
                    put("status", job.status)
                    putJsonArray("stems") { if (job.status == "done") STEMS.forEach { add(it) } }
                    job.error?.let { put("error", it); put("fix", "Try a different file.") }
                })
            }
            method == "GET" && stemPath != null -> {
                val bytes = jobs[stemPath.groupValues[1]]?.stems?.get(stemPath.groupValues[2])
                    ?: return fail(ex, 404, "No such stem.", "Split the song again.")
                ex.responseHeaders.add("Content-Type", "audio/wav")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            else -> fail(ex, 404, "The companion has no $method $path.", "Update the app or the companion.")
        }
    }

    /** The WAV of a multipart upload, or null after answering 400. */
    private fun upload(ex: HttpExchange): WavFile.Wav? {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val body = ex.requestBody.readBytes()
        // ISO-8859-1 maps each byte to one char, so indexes found in the text are byte offsets.
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n")
        val end = if (boundary.isNullOrEmpty()) -1 else text.lastIndexOf("\r\n--$boundary")
        if (start < 0 || end < start + 4) {
            fail(ex, 400, "No file was sent.", "Send the take as the multipart field named file.")
            return null
        }
        return try {
            WavFile.decode(body.copyOfRange(start + 4, end))
        } catch (e: WavFile.WavException) {
            fail(ex, 400, "The companion can't read that file: ${e.message}.", "Send a 16-bit WAV recording.")
            null
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun fail(ex: HttpExchange, status: Int, error: String, fix: String) =
        send(ex, status, buildJsonObject { put("error", error); put("fix", fix) })

    // ── transcription: autocorrelation pitch per frame, equal MIDI frames joined into notes ──

    private class Note(val start: Double, var end: Double, val midi: Int, val velocity: Int)

    private fun track(wav: WavFile.Wav): List<Note> {
        val rate = wav.sampleRate
        val frame = 2048
        val hop = 1024
        val notes = mutableListOf<Note>()
        var current: Note? = null
        var i = 0
        while (i + frame <= wav.pcm.size) {
            val x = DoubleArray(frame) { wav.pcm[i + it] / 32768.0 }
            val rms = sqrt(x.sumOf { it * it } / frame)
            val db = if (rms > 0) 20 * log10(rms) else -120.0
            val hz = if (db > -40) pitch(x, rate) else 0.0
            val t = i.toDouble() / rate
            val midi = if (hz > 0) (69 + 12 * log2(hz / 440)).roundToInt() else -1
            if (midi < 0) current = null
            else if (current != null && current.midi == midi) current.end = t + frame.toDouble() / rate
            else {
                // Loudness -40..0 dBFS maps onto velocity 40..127.
                val velocity = (40 + (db + 40) / 40 * 87).roundToInt().coerceIn(1, 127)
                current = Note(t, t + frame.toDouble() / rate, midi, velocity).also { notes += it }
            }
            i += hop
        }
        // Anything shorter than 60 ms is a glitch between notes, not a note.
        return notes.filter { it.end - it.start >= 0.06 }
    }

    /** Fundamental in Hz of [x] by normalised autocorrelation (70..1200 Hz), or 0 if unpitched. */
    private fun pitch(x: DoubleArray, rate: Int): Double {
        val minLag = rate / 1200
        val maxLag = minOf(rate / 70, x.size / 2)
        val r = DoubleArray(maxLag + 1)
        for (lag in minLag..maxLag) {
            var s = 0.0; var e1 = 0.0; var e2 = 0.0
            for (j in 0 until x.size - lag) { s += x[j] * x[j + lag]; e1 += x[j] * x[j]; e2 += x[j + lag] * x[j + lag] }
            r[lag] = if (e1 > 0 && e2 > 0) s / sqrt(e1 * e2) else 0.0
        }
        // The first peak close to the best one is the fundamental (later ones are its multiples).
        val best = (minLag..maxLag).maxOf { r[it] }
        if (best < 0.8) return 0.0
        val lag = (minLag + 1 until maxLag).firstOrNull { r[it] >= 0.9 * best && r[it] >= r[it - 1] && r[it] >= r[it + 1] }
            ?: return 0.0
        return rate.toDouble() / lag
    }

    // ── coach: reads the practice numbers from the context and answers the question with them ──

    private fun coach(question: String, context: String, asked: Int): String {
        val levels = Regex("Skill levels \\(1-10\\): (.*)\\.").find(context)?.groupValues?.get(1)
            ?.split(", ")?.map { part ->
                if (part.endsWith(" not measured")) part.removeSuffix(" not measured") to null
                else part.substringBeforeLast(' ') to part.substringAfterLast(' ').toIntOrNull()
            }.orEmpty()
        val measured = levels.filter { it.second != null }
        val weakest = measured.minByOrNull { it.second!! }
        val unmeasured = levels.filter { it.second == null }.map { it.first }
        val week = Regex("This week: (\\d+) minutes over (\\d+) day").find(context)?.groupValues
        val lastWeek = Regex("last week (\\d+) minutes").find(context)?.groupValues?.get(1)?.toInt()
        val streak = Regex("Practice streak: (\\d+)").find(context)?.groupValues?.get(1)?.toInt()
        val missed = Regex("keep missing on the fretboard: (\\d+)").find(context)?.groupValues?.get(1)?.toInt()
        val q = question.lowercase()
        return buildString {
            if (asked > 0) append("Following on from your ${if (asked == 1) "last question" else "$asked questions so far"}: ")
            when {
                "chord" in q || "change" in q -> {
                    append("for faster changes, pick the two chords you switch between most and do one-minute changes: ")
                    append("count clean switches, move every finger at once, and only speed up when the count holds. ")
                    measured.firstOrNull { it.first == "Technique" }?.let { append("Your Technique is at ${it.second}/10, so ") }
                        ?: append("Your Technique isn't measured yet, so ")
                    append("start slow with the metronome and add 5 bpm a day.")
                }
                weakest != null -> {
                    append("your weakest area is ${weakest.first} (${weakest.second}/10), so spend the first ten minutes of each session there.")
                    if (unmeasured.isNotEmpty()) append(" ${unmeasured.joinToString(" and ")} ${if (unmeasured.size == 1) "isn't measured yet: try it" else "aren't measured yet: try them"} once so I can see where you are.")
                }
                else -> append("nothing is measured yet, so start with a short placement test and a tuner check, then ask me again.")
            }
            if (week != null) {
                val minutes = week[1].toInt()
                append(" You practised $minutes minutes over ${week[2]} days this week")
                append(
                    when {
                        lastWeek == null -> "."
                        minutes > lastWeek -> ", up from $lastWeek last week: keep it going."
                        minutes == lastWeek -> ", the same as last week."
                        else -> ", down from $lastWeek last week: short daily sessions beat one long one."
                    },
                )
            }
            if (streak != null && streak > 1) append(" Your $streak-day streak is worth protecting.")
            if (missed != null && missed > 0) append(" You keep missing $missed fretboard notes: the Mistake Gym drills exactly those.")
        }.replaceFirstChar { it.uppercase() }
    }

    // ── stems: plain biquad filters, the rest of the signal is "other" ──

    private fun split(wav: WavFile.Wav): Map<String, ShortArray> {
        val x = DoubleArray(wav.pcm.size) { wav.pcm[it] / 32768.0 }
        val rate = wav.sampleRate.toDouble()
        val bass = biquad(x, rate, 200.0, low = true)
        // Voice band: above the bass, below the cymbals.
        val vocals = biquad(biquad(x, rate, 300.0, low = false), rate, 3_400.0, low = true)
        val drums = biquad(x, rate, 5_000.0, low = false)
        val other = DoubleArray(x.size) { x[it] - bass[it] - vocals[it] - drums[it] }
        fun pcm(y: DoubleArray) = ShortArray(y.size) { (y[it] * 32767).roundToInt().coerceIn(-32768, 32767).toShort() }
        return mapOf("vocals" to pcm(vocals), "drums" to pcm(drums), "bass" to pcm(bass), "other" to pcm(other))
    }

    /** Second-order Butterworth low- or high-pass at [hz] (the audio-EQ cookbook biquad). */
    private fun biquad(x: DoubleArray, rate: Double, hz: Double, low: Boolean): DoubleArray {
        val w = 2 * PI * hz / rate
        val alpha = sin(w) / (2 * sqrt(0.5))
        val c = cos(w)
        val b1 = if (low) 1 - c else -(1 + c)
        val b0 = if (low) b1 / 2 else -b1 / 2
        val a0 = 1 + alpha
        val a1 = -2 * c
        val a2 = 1 - alpha
        val y = DoubleArray(x.size)
        var x1 = 0.0; var x2 = 0.0; var y1 = 0.0; var y2 = 0.0
        for (i in x.indices) {
            val v = (b0 * x[i] + b1 * x1 + b0 * x2 - a1 * y1 - a2 * y2) / a0
            x2 = x1; x1 = x[i]; y2 = y1; y1 = v
            y[i] = v
        }
        return y
    }
}

/** Starts the stand-in companion alone: `[port] [token]` (defaults 8765 and noodle-stand-in). */
fun main(args: Array<String>) {
    StandInCompanion.start(
        args.getOrNull(0)?.toIntOrNull() ?: StandInCompanion.DEFAULT_PORT,
        args.getOrNull(1) ?: StandInCompanion.DEFAULT_TOKEN,
    )
    println("Type both into Me > Laptop companion. Ctrl-C stops it.")
    // The server's threads are daemons, so main keeps the process alive.
    Thread.currentThread().join()
}
