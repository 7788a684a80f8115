package com.welneria.guitarnoodle.songs

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The phone's [PcmPlayer]: one static [AudioTrack] holding the whole rendered buffer, looped between
 * the given points by the track itself when asked, so [play] returns at once. A new play releases
 * the old track.
 */
class AudioTrackPlayer : PcmPlayer {
    private var track: AudioTrack? = null

    @Synchronized override fun play(pcm: ShortArray, sampleRate: Int, loop: Boolean, loopStart: Int, loopEnd: Int) {
        stop()
        if (pcm.isEmpty()) return
        // Building a track allocates a native stream and can throw; if it can't play, stay quiet
        // rather than crash, as ReferenceTone does.
        runCatching { start(pcm, sampleRate, loop, loopStart, loopEnd) }.onFailure { stop() }
    }

    private fun start(pcm: ShortArray, sampleRate: Int, loop: Boolean, loopStart: Int, loopEnd: Int) {
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // Static tracks take their data before play(); loop points need it written too. The
        // samples go in as native-order bytes, the form every PCM_16BIT track accepts.
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
            .also { it.asShortBuffer().put(pcm) }.array()
        track = t // held before anything can throw, so stop() releases it
        t.write(bytes, 0, bytes.size)
        if (loop) t.setLoopPoints(loopStart, loopEnd, -1)
        t.play()
    }

    /** Safe at any time, playing or not. */
    @Synchronized override fun stop() {
        track?.let {
            // stop() throws on a track that never started; release() must still run.
            runCatching { it.stop() }
            it.release()
        }
        track = null
    }
}
