package com.welneria.guitarnoodle.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import com.welneria.guitarnoodle.engines.Sound

/**
 * Plays synthesized reference audio.
 *
 * One [AudioTrack] at a time — starting a new one stops and releases the previous, so repeated
 * play calls can't leak handles. The whole buffer is written at once and replaced on the next call.
 */
object ReferenceTone {
    /**
     * Only read or replaced while holding this object's monitor.
     */
    private var track: AudioTrack? = null

    /** Play a single reference note (a plucked tone at [hz]). */
    fun play(hz: Double) = playPcm(ToneGen.pluck(hz))

    /** Play a phrase — [midis] arpeggiated, or all at once as a chord when [harmonic]. */
    fun playMidis(midis: List<Int>, harmonic: Boolean, a4: Double = 440.0) = playPcm(ToneGen.sequence(midis.map { Notes.midiToHz(it.toDouble(), a4) }, harmonic))

    /** Play a chord progression. Returns the total playback length in ms. */
    fun playProgression(chords: List<List<Int>>, a4: Double = 440.0): Long {
        val pcm = ToneGen.progression(chords.map { c -> c.map { Notes.midiToHz(it.toDouble(), a4) } })
        playPcm(pcm)
        // Assumes 48000 mono samples per second, matching the track format below. 96000 samples
        // gives 2000 ms.
        return pcm.size * 1000L / ToneGen.SAMPLE_RATE
    }

    /**
     * Play a [Sound] — a phrase or a chord progression — at the given A4.
     * Returns the playback length in ms.
     */
    fun playSound(sound: Sound, a4: Double = 440.0): Long = when (sound) {
        is Sound.Notes -> {
            val pcm = ToneGen.sequence(sound.midis.map { m -> Notes.midiToHz(m.toDouble(), a4) }, sound.harmonic)
            playPcm(pcm)
            pcm.size * 1000L / ToneGen.SAMPLE_RATE
        }

        is Sound.Progression -> playProgression(sound.chords, a4)
    }

    /**
     * Synchronized so a concurrent stop() or play can't interleave with creating and storing the
     * track.
     */
    @Synchronized private fun playPcm(pcm: ShortArray) {
        // Building the AudioTrack allocates a native audio stream and can throw; if it can't play,
        // stay quiet rather than crashing the app.
        runCatching { playPcmUnsafe(pcm) }.onFailure { stop() }
    }

    private fun playPcmUnsafe(pcm: ShortArray) {
        // Release the previous track first so at most one native stream is held.
        stop()
        // In MODE_STATIC the buffer must hold the whole clip: two bytes per 16-bit mono sample.
        val t = AudioTrack
            .Builder()
            .setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            ).setAudioFormat(
                AudioFormat
                    .Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(ToneGen.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            ).setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // Static tracks need their data written before play().
        t.write(pcm, 0, pcm.size)
        t.play()
        // Stored only after play() returns, so stop() always sees the track that is sounding.
        track = t
    }

    @Synchronized fun stop() {
        track?.let {
            // stop() can throw on a track that never started; release() still runs and the field
            // is cleared.
            runCatching { it.stop() }
            it.release()
        }
        track = null
    }
}
