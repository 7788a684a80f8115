package com.welneria.guitarnoodle.stubs

import android.media.AudioRecord
import com.welneria.guitarnoodle.AppClock
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowAudioRecord

/**
 * STAND-IN for the microphone as the platform's AudioRecord hears it (the recorder's MicSource).
 * Robolectric's ShadowAudioRecord asks this for samples: every AudioRecord hears what StandInAudio
 * hears, in real time by AppClock from its first read, at the record's own sample rate. A read
 * gets only the samples that have arrived by now; a blocking read waits for them.
 */
object StandInMic {
    // Robolectric asks for the source on every read, so each record keeps its own clock here.
    private val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, Source>())

    fun install() = ShadowAudioRecord.setSourceProvider { r -> sources.getOrPut(r) { Source(r.sampleRate) } }

    private class Source(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var startMs = -1L
        private var pos = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (startMs < 0) startMs = AppClock.now()
            var arrived = (AppClock.now() - startMs) * rate / 1000 - pos
            while (isBlocking && arrived < sizeInShorts) {
                Thread.sleep(5)
                arrived = (AppClock.now() - startMs) * rate / 1000 - pos
            }
            val n = minOf(arrived, sizeInShorts.toLong()).toInt()
            for (k in 0 until n) {
                val ms = startMs + (pos + k) * 1000.0 / rate
                audioData[offsetInShorts + k] = (StandInAudio.heardSample(ms) * 32767).toInt().toShort()
            }
            pos += n
            return n
        }
    }
}
