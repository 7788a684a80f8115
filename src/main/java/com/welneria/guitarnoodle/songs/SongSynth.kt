package com.welneria.guitarnoodle.songs

import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.ToneGen
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Renders a [Song] to a pluck [ShortArray] for the practice player. Pure: it
 * returns audio plus the timing geometry the follow-along display needs, and
 * never touches an AudioTrack.
 */
class SongSynth(
    private val sampleRate: Int = 48000,
    private val a4: Double = 440.0,
) {
    /**
     * Keyed by MIDI number alone because sampleRate and a4 are fixed per instance; each pitch is
     * synthesized once and reused across renders.
     */
    private val pluckCache = HashMap<Int, ShortArray>()

    private fun pluck(midi: Int): ShortArray = pluckCache.getOrPut(midi) {
        ToneGen.pluck(
            Notes.midiToHz(midi, a4),
            2.0,
            sampleRate,
        )
    }

    /** Tail appended after the last note so it isn't chopped mid-ring. */
    private val tailSec = 1.2

    /**
     * Renders bars [fromBar]..[toBar] at [tempoScale] × the song tempo.
     *
     * @param countInBeats a metronome-only lead-in of this many beats before
     *   the first rendered bar, so the player can feel the tempo before the song enters.
     */
    fun render(
        song: Song,
        tempoScale: Double = 1.0,
        fromBar: Int = 0,
        toBar: Int = song.bars.lastIndex,
        countInBeats: Int = 0,
        click: Boolean = false,
        clickVolume: Double = 0.5,
        drums: DrumStyle = DrumStyle.NONE,
    ): RenderedSong {
        require(tempoScale in 0.1..4.0) { "tempoScale out of range" }
        require(fromBar in song.bars.indices && fromBar <= toBar && toBar in song.bars.indices) {
            "bad bar range"
        }
        // Seconds per quarter, e.g. tempo 120 at scale 1.0 gives 60 / 120 = 0.5 s.
        val secPerQ = 60.0 / (song.tempo * tempoScale)
        val startQ = song.barStartsQ[fromBar]
        // endQ is exclusive: the start of the quarter just after the last rendered bar.
        val endQ = song.barStartsQ[toBar] + song.bars[toBar].lengthQ
        val lengthQ = endQ - startQ
        val countInSec = countInBeats * secPerQ
        val totalSec = countInSec + lengthQ * secPerQ
        // Buffer length in samples, e.g. 8 quarters at 0.5 s plus a 4-beat count-in is 2 + 4 + 1.2
        // = 7.2 s, so 345600 samples at 48 kHz.
        val total = ((totalSec + tailSec) * sampleRate).toInt()
        val mix = FloatArray(total)

        // Notes, 30 ms fade tail so cut-offs (rests, the song's end) don't click
        for (event in song.events) {
            // The 1e-9 slack absorbs floating-point drift in quarter positions, so a note at
            // startQ is kept and one at endQ is dropped.
            if (event.startQ < startQ - 1e-9 || event.startQ >= endQ - 1e-9) continue
            // Notes are shifted past the count-in, so the song enters on the beat after the last
            // lead-in click.
            val at = ((countInSec + (event.startQ - startQ) * secPerQ) * sampleRate).roundToInt()
            val durSec = event.durQ * secPerQ + 0.25 // ring 0.25 s past the note's end
            val ss = pluck(event.midi)
            // A note never rings longer than the cached pluck buffer, however long durQ is.
            val len = (sampleRate * durSec).toInt().coerceAtMost(ss.size)
            val fadeLen = (sampleRate * 0.03).toInt()
            for (i in 0 until len) {
                val idx = at + i
                if (idx >= total) break
                // The fade falls linearly over the last 1440 samples at 48 kHz; a note shorter
                // than that starts already attenuated.
                val fade = if (i > len - fadeLen) (len - i).toFloat() / fadeLen else 1f
                // Shorts scaled to about ±1, with 0.8 leaving headroom for overlapping notes.
                mix[idx] += ss[i] / 32768f * fade * 0.8f
            }
        }

        var gain = 1f

        // Metronome: count-in beats (before the song) then one click per quarter beat
        if (click || countInBeats > 0) {
            // The +1 adds a click on a fractional trailing beat; a click landing exactly at the
            // song's end is dropped by the totalSec check.
            val clicks = (if (click) lengthQ.toInt() + 1 else 0) + countInBeats
            for (i in 0 until clicks) {
                val pastSong = i - countInBeats
                val t = i * secPerQ
                if (t >= totalSec) break
                // The count-in and the song each accent from their own beat 0, every timeNum
                // beats.
                val accent = if (i < countInBeats) i % song.timeNum == 0
                             else pastSong % song.timeNum == 0
                addClick(mix, (t * sampleRate).roundToInt(), accent, clickVolume)
            }
        }

        // Drums: kick/snare/hi-hat on the beat grid across the whole span
        if (drums != DrumStyle.NONE) {
            // Drums start at countInSec, so the count-in stays click-only.
            addDrums(mix, drums, countInSec, lengthQ, secPerQ, song.timeNum, countInBeats)
        }

        // Single global gain — the relative note/click balance is preserved
        var peak = 0f
        for (i in mix.indices) {
            val a = kotlin.math.abs(mix[i])
            if (a > peak) peak = a
        }
        // Gain only ever lowers the level; a mix peaking at or below 0.95 is left at unity.
        if (peak > 0.95f) gain = 0.95f / peak

        // Clamped to ±32767 so the output stays symmetric.
        val out = ShortArray(total) { i ->
            (mix[i] * gain * Short.MAX_VALUE).toInt().coerceIn(-32767, 32767).toShort()
        }
        return RenderedSong(out, sampleRate, secPerQ, countInBeats.toDouble(), startQ, endQ)
    }

    // -- Procedural drums: no samples

    private var noiseState = 12345L
    private fun noise(): Float { // tiny LCG — deterministic, allocation-free
        noiseState = noiseState * 6364136223846793005L + 1442695040888963407L
        // ushr 33 leaves 31 bits (0 to 2^31 − 1); dividing by 2^30 and subtracting 1 maps them to
        // [-1, 1). noiseState carries over between calls, so drum noise differs from one render to
        // the next.
        return ((noiseState ushr 33).toInt()) / 1_073_741_824f - 1f
    }

    private fun kick(mix: FloatArray, at: Int, vol: Float) {
        val total = (sampleRate * 0.22).toInt()
        var phase = 0.0
        for (i in 0 until total) {
            val idx = at + i
            if (idx < 0 || idx >= mix.size) break
            val t = i.toDouble() / sampleRate
            val freq = 45.0 + 90.0 * exp(-28.0 * t) // 135 Hz → 45 Hz pitch drop
            // Phase is accumulated rather than computed as freq × t, so the pitch drop stays
            // continuous.
            phase += 2.0 * Math.PI * freq / sampleRate
            val amp = exp(-14.0 * t)
            mix[idx] += (vol * amp * sin(phase)).toFloat()
        }
    }

    private fun snare(mix: FloatArray, at: Int, vol: Float) {
        val total = (sampleRate * 0.16).toInt()
        for (i in 0 until total) {
            val idx = at + i
            if (idx < 0 || idx >= mix.size) break
            val t = i.toDouble() / sampleRate
            val body = sin(2.0 * Math.PI * 190.0 * t).toFloat() * 0.4f * exp(-35.0 * t).toFloat()
            mix[idx] += (noise() * 0.7f * exp(-28.0 * t).toFloat() + body) * vol
        }
    }

    private fun hat(mix: FloatArray, at: Int, vol: Float) {
        val total = (sampleRate * 0.04).toInt()
        var prev = 0f
        for (i in 0 until total) {
            val idx = at + i
            if (idx < 0 || idx >= mix.size) break
            val n = noise()
            val amp = exp(-i.toDouble() / total * 6.0).toFloat()
            mix[idx] += (n - prev) * vol * amp * 0.5f // crude high-pass: noise minus its previous sample
            prev = n
        }
    }

    /** Lays [style] drums on the quarter grid, starting [countSec] in and
     *  running to the end of the span; accents a backbeat-ish pattern. */
    private fun addDrums(
        mix: FloatArray, style: DrumStyle, countSec: Double,
        lengthQ: Double, secPerQ: Double, beatsPerBar: Int, countInBeats: Int,
    ) {
        fun at(beat: Double): Int = ((countSec + beat * secPerQ) * sampleRate).roundToInt()
        var beat = 0.0
        while (beat < lengthQ - 1e-9) {
            // b is the beat's position within the bar, which assumes every bar spans beatsPerBar
            // quarters from the span's start.
            val b = (beat % beatsPerBar).roundToInt()
            when (style) {
                DrumStyle.ROCK -> {
                    if (b % 2 == 0) kick(mix, at(beat), 0.9f) else snare(mix, at(beat), 0.7f)
                    hat(mix, at(beat), 0.5f)
                    hat(mix, at(beat + 0.5), 0.35f) // eighth-note hats
                }
                DrumStyle.BALLAD -> {
                    if (b == 0) kick(mix, at(beat), 0.8f)
                    // In 2/4 this resolves to 0, so the snare lands with the kick on the downbeat.
                    if (b == 2 % beatsPerBar) snare(mix, at(beat), 0.5f) // backbeat
                    hat(mix, at(beat), 0.35f)
                }
                DrumStyle.SHUFFLE -> {
                    // Swing: hats on the beat and on the triplet's last partial
                    // (2/3 of the way through each beat)
                    if (b % 2 == 0) kick(mix, at(beat), 0.85f)
                    else snare(mix, at(beat), 0.65f)
                    hat(mix, at(beat), 0.5f)
                    // Off-beat hats and tails past the last beat land in the tail and are
                    // bounds-checked.
                    hat(mix, at(beat + 2.0 / 3.0), 0.35f)
                }
                DrumStyle.NONE -> {}
            }
            beat += 1.0
        }
    }

    /** A short percussive tick: a 30 ms sine at 1600 Hz (accent) / 1000 Hz
     *  (plain) with a 6× exponential decay. */
    private fun addClick(mix: FloatArray, at: Int, accent: Boolean, volume: Double) {
        val total = (sampleRate * 0.03).toInt()
        val freq = if (accent) 1600.0 else 1000.0
        for (i in 0 until total) {
            val idx = at + i
            if (idx < 0 || idx >= mix.size) break
            mix[idx] += (volume * exp(-6.0 * i / total) *
                sin(2.0 * Math.PI * freq * i / sampleRate)).toFloat()
        }
    }
}
