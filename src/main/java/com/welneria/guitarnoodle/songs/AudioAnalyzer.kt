package com.welneria.guitarnoodle.songs

import com.welneria.guitarnoodle.audio.ChordId
import com.welneria.guitarnoodle.audio.ChordMatch
import com.welneria.guitarnoodle.audio.ChordMatcher
import com.welneria.guitarnoodle.audio.ChordQuality
import com.welneria.guitarnoodle.audio.ChromaAnalyzer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Turns a recording into a tempo, a bar grid, and a chord per bar,
 * entirely on-device.
 *
 * 4/4 is the only metre. Material under [MIN_SECONDS] is rejected, and a
 * chord that cannot be heard is left empty rather than guessed.
 *
 * Energy-flux onset detection turns loudness into a pulse train;
 * autocorrelating that pulse train (with a tempo prior, so half- and
 * double-time ghosts lose) finds the beat period; comparing chroma of
 * neighbouring beats finds which of the four beats changes chord most,
 * which is where the bar lines belong.
 *
 * Pure Kotlin: no android.* imports. Reuses [ChromaAnalyzer] + [ChordMatcher].
 */
object AudioAnalyzer {

    const val MIN_SECONDS = 6.0

    private const val MIN_BPM = 60.0
    private const val MAX_BPM = 200.0

    /**
     * Centre of the log-Gaussian tempo prior, roughly an octave wide: it breaks
     * ties between a beat period and its double/half (which autocorrelation
     * scores alike) without overruling clear evidence elsewhere.
     */
    private const val PRIOR_CENTRE_BPM = 105.0

    /**
     * [pcm]: mono samples ([-1,1]) already decoded at [sampleRate].
     * Returns null when the material cannot support honest analysis: under
     * [MIN_SECONDS], silent, or no steady pulse.
     */
    fun analyze(pcm: FloatArray, sampleRate: Int, a4: Double = 440.0): AudioAnalysis? {
        if (sampleRate <= 0) return null
        if (pcm.size < MIN_SECONDS * sampleRate) return null

        // --- onset envelope: RMS per 5 ms, half-wave-rectified log-flux ----
        val hopSize = sampleRate / 200
        val frames = pcm.size / hopSize
        val rms = DoubleArray(frames) { f ->
            var sum = 0.0
            val from = f * hopSize
            for (i in from until from + hopSize) sum += pcm[i].toDouble() * pcm[i]
            sqrt(sum / hopSize)
        }
        if (rms.max() < 1e-4) return null
        val flux = DoubleArray(frames)
        for (f in 1 until frames) {
            // The log of scaled RMS makes rises relative to loudness; only rises count.
            flux[f] = max(0.0, ln(1.0 + rms[f] * 50.0) - ln(1.0 + rms[f - 1] * 50.0))
        }
        // subtract a ~0.5 s local mean so a quiet verse cannot hide under a
        // loud chorus; negatives floor at zero
        val onset = DoubleArray(frames)
        // 100 hops is 0.5 s; the first frames average over the f + 1 frames seen so far.
        val win = 100
        var acc = 0.0
        for (f in 0 until frames) {
            acc += flux[f]
            if (f >= win) acc -= flux[f - win]
            onset[f] = flux[f] - acc / minOf(f + 1, win)
        }
        for (f in onset.indices) if (onset[f] < 0) onset[f] = 0.0

        // --- tempo: autocorrelation of the pulse train ---------------------
        // The hop is a whole number of samples, so at 44.1 kHz there are about 200.45 hops a second.
        val hopsPerSec = sampleRate.toDouble() / hopSize
        // Lags are in hops: 60 at 200 BPM, 200 at 60 BPM.
        val minLag = (hopsPerSec * 60.0 / MAX_BPM).roundToInt()
        val maxLag = (hopsPerSec * 60.0 / MIN_BPM).roundToInt()
        // Sized to 802 so lag * 4 reaches 800 at maxLag and bestLag + 1 stays in range.
        val acf = DoubleArray(maxLag * 4 + 2)
        for (lag in acf.indices) {
            acf[lag] = if (lag < minLag || lag > maxLag * 4) 0.0 else autocorrelation(frames, onset, lag)
        }
        var bestLag = -1
        var bestScore = 0.0
        for (lag in minLag..maxLag) {
            // harmonic reinforcement: a real beat lag pulses at 2× and 4×
            val score = (acf[lag] + 0.5 * acf[lag * 2] + 0.25 * acf[lag * 4]) *
                tempoPrior(lag)
            if (score > bestScore) {
                bestScore = score
                bestLag = lag
            }
        }
        if (bestLag < 0 || bestScore <= 0.0) return null
        // parabolic refinement of the autocorrelation peak
        val y0 = acf[bestLag - 1]; val y1 = acf[bestLag]; val y2 = acf[bestLag + 1]
        val denom = y0 - 2 * y1 + y2
        // This is the vertex of the parabola through three neighbouring lags. The harmonics can pick
        // a lag that isn't a peak of its own; that lag, like a flat triple, keeps the integer lag.
        val refinedLag = if (y1 < y0 || y1 < y2 || denom == 0.0) bestLag.toDouble() else bestLag + 0.5 * (y0 - y2) / denom
        // BPM rounded to a whole number
        val bpm = (60.0 * hopsPerSec / refinedLag).roundToInt().toDouble()
        val beatSec = 60.0 / bpm

        // --- downbeat: phase maximising summed onset at beat times ---------
        val beatStepHops = beatSec * hopsPerSec
        var bestPhase = 0.0
        var bestPhaseScore = -1.0
        var phase = 0.0
        // Tries every whole-hop phase within one beat period, about 100 candidates at 120 BPM.
        while (phase < beatStepHops) {
            val s = beatSum(frames, onset, phase, beatStepHops)
            if (s > bestPhaseScore) { bestPhaseScore = s; bestPhase = phase }
            phase += 1.0
        }
        val firstBeatSec = bestPhase * hopSize / sampleRate
        // Counts the whole beats from the first beat to the end of the file.
        val totalBeats = ((pcm.size / sampleRate.toDouble() - firstBeatSec) / beatSec).toInt()
        // too little material for even one full bar after phase search
        if (totalBeats < 4) return null

        // --- chroma per beat (analysed 40 ms after each pulse) -------------
        val analyzer = ChromaAnalyzer(8192)
        val window = 8192
        val buf = FloatArray(window)
        val chromas = arrayOfNulls<DoubleArray>(totalBeats)
        for (k in 0 until totalBeats) {
            val start = ((firstBeatSec + k * beatSec + 0.04) * sampleRate).toInt()
            // Beats whose window would run past the end, and silent frames, stay null.
            if (start + window <= pcm.size) {
                System.arraycopy(pcm, start, buf, 0, window)
                val f = analyzer.analyze(buf, sampleRate, a4)
                if (!f.silent) chromas[k] = f.chroma.copyOf()
            }
        }

        // --- downbeat offset: which of the four beat-of-bar phases changes
        //     chord most (1 minus the dot product with the previous beat).
        //     Vote across the whole take: a single off-beat cymbal is noise,
        //     the chord-change signature of the true downbeat is systematic --
        val score4 = DoubleArray(4)
        for (k in 1 until totalBeats) {
            val a = chromas[k]; val b = chromas[k - 1]
            if (a != null && b != null) {
                var dot = 0.0
                for (i in 0 until 12) dot += a[i] * b[i]
                score4[k % 4] += 1.0 - dot
            }
        }
        // Ties resolve to the lowest beat index; with no chroma pairs every score is 0 and the
        // offset is 0.
        val offset = (score4.indices).maxByOrNull { score4[it] } ?: 0

        // --- chords: full bars starting at beat `offset`; a trailing partial
        //     bar is dropped ------------------------------------------------
        val fullBars = (totalBeats - offset) / 4
        if (fullBars < 1) return null
        val firstBarSec = firstBeatSec + offset * beatSec
        val chords = ArrayList<String?>(fullBars)
        var confident = 0
        for (b in 0 until fullBars) {
            val sumChroma = DoubleArray(12)
            var n = 0
            for (k in 0 until 4) {
                val c = chromas[offset + b * 4 + k]
                if (c != null) {
                    for (i in 0 until 12) sumChroma[i] += c[i]
                    n++
                }
            }
            // Null when no beat in the bar had chroma; the matcher sees a sum over 1 to 4 beats.
            val m = if (n == 0) null else ChordMatcher.best(sumChroma)
            // Only bars clearing 0.6 count toward chordConfidence.
            if (m != null && m.score >= 0.6) {
                chords.add(simplest(m).name)
                confident++
            } else chords.add(null)
        }

        return AudioAnalysis(
            bpm = bpm.toInt(),
            firstBarSec = firstBarSec,
            chords = chords,
            durationSec = pcm.size.toDouble() / sampleRate,
            chordConfidence = confident.toDouble() / fullBars,
        )
    }

    /** Mean product of the pulse train with itself at [lag] hops. */
    private fun autocorrelation(frames: Int, onset: DoubleArray, lag: Int): Double {
        // At least half the frames must overlap. Dividing by the pair count keeps longer lags from
        // losing just for having fewer products.
        if (lag >= frames / 2) return 0.0
        var s = 0.0
        for (i in 0 until frames - lag) s += onset[i] * onset[i + lag]
        return s / (frames - lag)
    }

    /** Prior weight for a beat period of [lag] hops (12000 / lag BPM). */
    private fun tempoPrior(lag: Int): Double {
        // z is the distance in octaves from 105 BPM: 120 BPM (lag 100) weighs about 0.98, 60 BPM
        // (lag 200) about 0.67.
        val z = ln(12000.0 / lag / PRIOR_CENTRE_BPM) / ln(2.0)
        return exp(-0.5 * z * z / 0.8) // variance 0.8 octaves²
    }

    /** Summed onset strength sampled at beat times starting at [phase] hops,
     *  stepping by [stepHops]; three-hop windows guard sub-hop phase error. */
    private fun beatSum(frames: Int, onset: DoubleArray, phase: Double, stepHops: Double): Double {
        var sum = 0.0
        var t = phase
        while (t < frames - 1) {
            val c = t.roundToInt()
            // Neighbours at the edges clamp to the first and last frame.
            sum += onset[max(0, c - 1)] + onset[c] + onset[min(frames - 1, c + 1)]
            t += stepHops
        }
        return sum
    }

    /**
     * The matcher's template scores are close enough that an extended chord
     * can out-score the plain triad (Em7 over E minor). When the runner-up is
     * a plain major/minor chord on the SAME root at a near-tied score, the
     * simpler chord is returned. Different roots never collapse.
     */
    private fun simplest(m: ChordMatch): ChordId {
        val r = m.runnerUp ?: return m.chord
        val basic = { c: ChordId -> c.quality == ChordQuality.MAJOR || c.quality == ChordQuality.MINOR }
        // A near tie means a margin under 0.03 over the runner-up.
        if (!basic(m.chord) && basic(r) && r.root == m.chord.root && m.margin < 0.03) return r
        return m.chord
    }

    /** Minimal song model: one empty 4/4 bar per detected chord (or none). */
    fun toSong(a: AudioAnalysis, id: String, title: String): Song =
        Song(
            id = id,
            title = title,
            tempo = a.bpm,
            bars = a.chords.map { c ->
                Bar(beats = emptyList(), chord = c, lengthQ = 4.0)
            },
            source = "audio",
        )

    /** AlphaTex sketch: the detected chord rides in a `{ch}` tag on a
     *  whole-bar rest. */
    fun toAlphaTex(a: AudioAnalysis, title: String): String = buildString {
        append("\\title \"").append(title.replace("\"", "'")).append("\"\n")
        append("\\tempo ").append(a.bpm.toString()).append('\n')
        append("\\ts 4 4\n.\n")
        a.chords.forEachIndexed { i, c ->
            append(":1 r")
            if (c != null) append(" {ch \"").append(c).append("\"}")
            append(" |")
            append(if ((i + 1) % 4 == 0) "\n" else " ")
        }
    }

    /** One-line summary for the review screen. */
    fun summary(a: AudioAnalysis): String {
        val pct = (a.chordConfidence * 100).roundToInt()
        return "About ${a.bpm} BPM, ${a.chords.size} bars, a clear chord in $pct% of them. " +
            "This is an estimate."
    }

    internal fun nearlyEqual(x: Double, y: Double, tol: Double): Boolean = abs(x - y) <= tol
}
