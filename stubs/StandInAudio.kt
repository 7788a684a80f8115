package com.welneria.guitarnoodle.stubs

import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.audio.AudioBackend
import com.welneria.guitarnoodle.recorder.WavFile
import java.io.File
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * STAND-IN for the device's audio (the native `gnaudio` library behind NativeBackend), which
 * cannot be built or run here. Installed through `AudioEngine.backend` by StandIns.install().
 *
 * How it behaves:
 * - [hear] (a 16-bit WAV, or null for silence) is what the microphone hears, in real time by
 *   AppClock from the moment hear() was called; before that and after the WAV ends it hears
 *   silence (no looping). The input sample rate it reports is the WAV's (48000 for silence).
 * - readPitch fills the six slots as AudioEngine.read() reads them: 0 pitch in Hz (a YIN-style
 *   detector over the latest ~33 ms; 0 when unpitched, when the level is under the noise floor,
 *   or when input is not started), 1 unused (0), 2 clarity 0..1, 3 level in dBFS (-120 for
 *   silence), 4 agreed (1 when this frame's pitch is within 50 cents of the previous frame's),
 *   5 running (1 between startInput and stopInput).
 * - readRecent copies the latest samples heard since startInput (fewer if input ran too short).
 * - The metronome's first click sounds 100 ms after startMetronome; currentBeat is -1 before it,
 *   then 0, 1, 2… by BPM; setBpm retimes from the current beat position. Its clicks are not
 *   mixed into the microphone.
 * - The latency test times the first click (a rise, after 5 ms of quiet, to 20 dB over the noise
 *   floor) in the heard signal after it starts: latencyResultMs() is 0 while listening, the ms
 *   once heard, or -2 if nothing came within 6 s.
 */
object StandInAudio : AudioBackend {
    private const val SILENT_RATE = 48_000
    private const val FIRST_CLICK_MS = 100L
    private const val LATENCY_LISTEN_MS = 6_000L

    private var pcm = ShortArray(0)
    private var rate = SILENT_RATE
    private var heardAt = 0L

    private var inputOn = false
    private var inputAt = 0L
    private var floorDb = -120f

    // The last analysed frame, so polls faster than 10 ms reuse it.
    private var frameKey = Long.MIN_VALUE
    private var frameHz = 0.0
    private var frameClarity = 0.0
    private var frameDb = -120.0
    private var frameAgreed = false

    private var metroOn = false
    private var beatMs = 500.0
    private var anchorMs = 0L
    private var anchorBeat = 0.0

    private var latencyAt = -1L
    private var latencyResult = 0f

    /** The microphone now hears [wav] from its start, in real time (null = silence). */
    @Synchronized fun hear(wav: File?) {
        val w = wav?.let { WavFile.decode(it.readBytes()) }
        pcm = w?.pcm ?: ShortArray(0)
        rate = w?.sampleRate ?: SILENT_RATE
        heardAt = AppClock.now()
        frameKey = Long.MIN_VALUE
    }

    /** Index into [pcm] of the sample sounding at [ms]. */
    private fun indexAt(ms: Long): Long = (ms - heardAt) * rate / 1000

    private fun sample(i: Long): Float = if (i in 0 until pcm.size) pcm[i.toInt()] / 32768f else 0f

    /** What the microphone hears at AppClock time [ms]; StandInMic feeds it to AudioRecord (H). */
    @Synchronized fun heardSample(ms: Double): Float = sample(floor((ms - heardAt) * rate / 1000).toLong())

    @Synchronized override fun startInput(): Int {
        if (!inputOn) inputAt = AppClock.now()
        inputOn = true
        return 0
    }

    @Synchronized override fun stopInput() { inputOn = false }

    @Synchronized override fun inputSampleRate(): Int = rate

    @Synchronized override fun setNoiseFloorDb(db: Float) { floorDb = db }

    @Synchronized override fun readPitch(out: FloatArray) {
        out.fill(0f)
        out[3] = -120f
        if (!inputOn) return
        analyse(indexAt(AppClock.now()))
        // The gate silences the pitch only; the level still shows what came in.
        out[0] = if (frameDb < floorDb) 0f else frameHz.toFloat()
        out[2] = frameClarity.toFloat()
        out[3] = frameDb.toFloat()
        out[4] = if (frameAgreed && out[0] > 0f) 1f else 0f
        out[5] = 1f
    }

    @Synchronized override fun readRecent(out: FloatArray, n: Int): Int {
        if (!inputOn) return 0
        val now = AppClock.now()
        val end = indexAt(now)
        val count = minOf(n.toLong(), out.size.toLong(), (now - inputAt) * rate / 1000).toInt()
        for (k in 0 until count) out[k] = sample(end - count + k)
        return count
    }

    /** Level and YIN pitch of the frame ending at sample [end], once per 10 ms hop. */
    private fun analyse(end: Long) {
        val hop = rate / 100
        val key = Math.floorDiv(end, hop.toLong())
        if (key == frameKey) return
        frameKey = key
        val maxLag = rate / 60          // lowest pitch 60 Hz (below a C-standard low string)
        val minLag = rate / 1500
        val x = FloatArray(2 * maxLag) { sample(end - 2 * maxLag + it) }
        var energy = 0.0
        for (v in x) energy += v * v
        val rms = sqrt(energy / x.size)
        frameDb = if (rms > 1e-6) (20 * log10(rms)).coerceAtLeast(-120.0) else -120.0
        val prev = frameHz
        frameHz = 0.0
        frameClarity = 0.0
        if (frameDb > -120.0) {
            // Difference function and its cumulative-mean normalisation (YIN).
            val d = DoubleArray(maxLag + 1)
            for (tau in 1..maxLag) {
                var s = 0.0
                for (j in 0 until maxLag) { val diff = x[j] - x[j + tau]; s += diff * diff }
                d[tau] = s
            }
            val cmnd = DoubleArray(maxLag + 1) { 1.0 }
            var running = 0.0
            for (tau in 1..maxLag) {
                running += d[tau]
                cmnd[tau] = if (running > 0) d[tau] * tau / running else 1.0
            }
            var tau = minLag
            while (tau < maxLag && cmnd[tau] >= 0.15) tau++
            if (tau < maxLag) {
                while (tau + 1 < maxLag && cmnd[tau + 1] < cmnd[tau]) tau++
                // Parabolic interpolation between neighbouring lags for sub-sample accuracy.
                val a = cmnd[tau - 1]; val b = cmnd[tau]; val c = cmnd[tau + 1]
                val den = a - 2 * b + c
                val shift = if (abs(den) > 1e-12) (0.5 * (a - c) / den).coerceIn(-0.5, 0.5) else 0.0
                frameHz = rate / (tau + shift)
                frameClarity = (1.0 - b).coerceIn(0.0, 1.0)
            }
        }
        frameAgreed = frameHz > 0 && prev > 0 && abs(1200 * log2(frameHz / prev)) < 50
    }

    // --- metronome: a beat position that runs at beatMs from an anchor ---

    @Synchronized override fun startMetronome(bpm: Float, beatsPerBar: Int, accent: Boolean): Int {
        metroOn = true
        beatMs = 60_000.0 / bpm
        anchorMs = AppClock.now() + FIRST_CLICK_MS
        anchorBeat = 0.0
        return 0
    }

    private fun beatPos(now: Long): Double = anchorBeat + (now - anchorMs) / beatMs

    @Synchronized override fun setBpm(bpm: Float) {
        val now = AppClock.now()
        // Keep the beat count continuous: re-anchor at the current position, then run at the new rate.
        if (metroOn && now > anchorMs) { anchorBeat = beatPos(now); anchorMs = now }
        beatMs = 60_000.0 / bpm
    }

    @Synchronized override fun stopMetronome() { metroOn = false }

    @Synchronized override fun currentBeat(): Long {
        if (!metroOn) return -1
        val p = beatPos(AppClock.now())
        return if (p < 0) -1 else floor(p).toLong()
    }

    // --- latency test: the first rise over the floor in what is heard after it starts ---

    @Synchronized override fun startLatencyTest(): Int {
        latencyAt = AppClock.now()
        latencyResult = 0f
        return 0
    }

    @Synchronized override fun latencyResultMs(): Float {
        if (latencyAt < 0 || latencyResult != 0f) return latencyResult
        val now = AppClock.now()
        val threshold = 10.0.pow((floorDb + 20) / 20.0)
        val from = indexAt(latencyAt)
        val to = indexAt(minOf(now, latencyAt + LATENCY_LISTEN_MS))
        // A click is a loud sample after at least 5 ms of quiet, so a sound already going at the
        // start (or a tone's zero crossing) is not one.
        var quiet = 0
        for (i in from until to) {
            val loud = abs(sample(i)) >= threshold
            if (loud && quiet >= rate / 200) {
                latencyResult = ((i - from) * 1000.0 / rate).toFloat().coerceAtLeast(1f)
                return latencyResult
            }
            quiet = if (loud) 0 else quiet + 1
        }
        if (now - latencyAt >= LATENCY_LISTEN_MS) latencyResult = -2f
        return latencyResult
    }
}
