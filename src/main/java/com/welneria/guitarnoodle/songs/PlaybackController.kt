package com.welneria.guitarnoodle.songs

import kotlin.math.roundToInt

/**
 * Owns a song's playback: renders the song (or its loop) once, plays it
 * through one [PcmPlayer] handle, and pauses/seeks by remembering the
 * quarter-note position. Pure logic over injected collaborators (clock +
 * player).
 */
class PlaybackController(
    private val song: Song,
    private val synth: SongSynth,
    private val player: PcmPlayer,
    private val now: () -> Long,
) {
    private var _loop: IntRange? = null

    /** A–B loop in bars; null = play through. */
    val loop: IntRange? get() = _loop

    /**
     * Changed only through setTempoScale, so it always stays within MIN_SCALE..MAX_SCALE.
     */
    private var _tempoScale: Double = 1.0
    val tempoScale: Double get() = _tempoScale
    var click: Boolean = false
    var countIn: Boolean = true
    var drums: DrumStyle = DrumStyle.NONE
    /**
     * Null until the first play(). Position queries then fall back to restBar.
     */
    private var rendered: RenderedSong? = null
    private var startedAtMs = 0L
    var restBar = 0
        private set
    var playing = false
        private set

    /** Start playing from [fromBar], or from the loop start when a loop is set (count-in when [withCountIn]). */
    fun play(fromBar: Int = restBar, withCountIn: Boolean = countIn) {
        val l = _loop
        // A set loop overrides fromBar. The song needs at least one bar; with none, coerceIn(0,
        // -1) throws.
        val startBar = (l?.first ?: fromBar).coerceIn(0, song.bars.lastIndex)
        val endBar = l?.last ?: song.bars.lastIndex
        // The count-in is one bar long, timeNum quarter-note beats.
        val r = synth.render(
            song, tempoScale, startBar, endBar,
            countInBeats = if (withCountIn) song.timeNum else 0,
            click = click, drums = drums,
        )
        rendered = r
        restBar = startBar
        startedAtMs = now()
        playing = true
        // A loop repeats its bars only: the count-in before them plays once, the tail after them never.
        player.play(r.pcm, r.sampleRate, loop = l != null,
            (r.secAtSongQ(r.startQ) * r.sampleRate).roundToInt(), (r.secAtSongQ(r.endQ) * r.sampleRate).roundToInt())
    }

    /** Pause in place — the rest position is remembered as the bar at the current position. */
    fun pause() {
        if (!playing) return
        // Read the position before clearing playing, because positionQ falls back to restBar once
        // stopped.
        val q = positionQ()
        player.stop()
        playing = false
        // Count-in positions lie before startQ and can be negative, so clamp at 0 before barAtQ.
        restBar = song.barAtQ(q.coerceAtLeast(0.0))
    }

    /** Stop fully; the next play starts at the loop start (or bar 0). */
    fun stop() {
        player.stop()
        playing = false
        // Unlike pause, this forgets the current position.
        restBar = _loop?.first ?: 0
    }

    /** Move the rest position (and chase it while playing). */
    fun seekTo(bar: Int) {
        val b = bar.coerceIn(0, song.bars.lastIndex)
        if (playing) {
            player.stop()
            // No count-in on a seek. With a loop set, play() ignores b and restarts at the loop
            // start.
            play(b, withCountIn = false)
        } else restBar = b
    }

    fun togglePlay() = if (playing) pause() else play()

    /** Scale is clamped; changing it mid-play restarts from here. */
    fun setTempoScale(scale: Double) {
        val s = scale.coerceIn(MIN_SCALE, MAX_SCALE)
        // Exact compare skips a restart when clamping leaves the value unchanged, e.g. 2.0 then
        // 3.0 both become 1.5.
        if (s == _tempoScale) return
        _tempoScale = s
        restartHere()
    }

    /** Sets the loop, clamped to the song's bars; an inverted range clears it. */
    fun setLoop(range: IntRange?) {
        // Each end is clamped on its own: 3..99 on 10 bars becomes 3..9, while 5..2 stays inverted
        // and clears the loop.
        _loop = range?.let {
            it.first.coerceIn(0, song.bars.lastIndex)..it.last.coerceIn(0, song.bars.lastIndex)
        }?.takeIf { it.first <= it.last }
        if (playing) {
            player.stop()
            play(_loop?.first ?: restBar, withCountIn = false)
        } else restBar = _loop?.first ?: restBar
    }

    private fun restartHere() {
        if (!playing) return
        // Position must be taken before stop() ends playing.
        val bar = song.barAtQ(positionQ().coerceAtLeast(0.0))
        player.stop()
        play(bar, withCountIn = false)
    }

    /**
     * Current transport position in song quarter-notes (count-in lies before
     * the start; loops wrap). Works while playing (clock-derived) and paused.
     */
    fun positionQ(): Double {
        val r = rendered ?: return song.barStartsQ[restBar]
        if (!playing) return song.barStartsQ[restBar]
        val elapsed = (now() - startedAtMs) / 1000.0
        if (_loop != null) {
            // Count-in plays once, then the position wraps. E.g. startQ 8, endQ 16, secPerQ 0.5,
            // countInQ 4 at 7 s: (5 % 4) / 0.5 = 2, giving q 10.
            val countIn = r.countInQ * r.secPerQ
            if (elapsed < countIn) return r.songQAt(elapsed)
            val period = (r.endQ - r.startQ) * r.secPerQ
            return r.startQ + ((elapsed - countIn) % period) / r.secPerQ
        }
        // A poll after the buffer ends still reports the end, not beyond it.
        return r.songQAt(elapsed).coerceAtMost(r.endQ)
    }

    /** True while the count-in is still playing. */
    fun isCountingIn(): Boolean {
        val r = rendered ?: return false
        if (!playing) return false
        return (now() - startedAtMs) / 1000.0 < r.countInQ * r.secPerQ
    }

    /**
     * Stops a play-through once it has passed the rendered end. Returns true
     * only on the call that stops it. Loop mode never ends on its own.
     */
    fun updateFinished(): Boolean {
        val r = rendered ?: return false
        if (!playing || _loop != null) return false
        val elapsed = (now() - startedAtMs) / 1000.0
        val q = r.songQAt(elapsed)
        if (q < r.endQ) return false
        player.stop()
        playing = false
        // Only reached without a loop, so the next play starts at bar 0.
        restBar = 0
        return true
    }

    /**
     * Seconds left in a play-through, less a 1.2 s margin. Null when not
     * playing, looping, or nothing has been rendered.
     */
    fun secondsLeft(): Double? {
        val r = rendered ?: return null
        if (!playing || _loop != null) return null
        // Floored at 0 so late calls never go negative.
        return maxOf(0.0, r.durationSec - 1.2 - (now() - startedAtMs) / 1000.0)
    }

    companion object {
        const val MIN_SCALE = 0.3
        const val MAX_SCALE = 1.5
    }
}
