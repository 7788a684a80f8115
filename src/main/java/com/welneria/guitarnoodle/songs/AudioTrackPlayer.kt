package com.welneria.guitarnoodle.songs

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * The phone's [PcmPlayer]: one static [AudioTrack] holding the whole rendered buffer, looped by
 * the track itself when asked, so [play] returns at once. A new play releases the old track.
 */
class AudioTrackPlayer : PcmPlayer {
    private var track: AudioTrack? = null

    @Synchronized override fun play(pcm: ShortArray, sampleRate: Int, loop: Boolean) {
        stop()
        if (pcm.isEmpty()) return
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
        // Static tracks take their data before play(); loop points need it written too.
        t.write(pcm, 0, pcm.size)
        if (loop) t.setLoopPoints(0, pcm.size, -1)
        t.play()
        track = t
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
