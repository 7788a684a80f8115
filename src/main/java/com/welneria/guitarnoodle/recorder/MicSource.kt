package com.welneria.guitarnoodle.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.health.ErrorCodes

/** The default [RecordingSource]: the phone's microphone through the platform's AudioRecord, mono 16-bit. */
class MicSource : RecordingSource {
    // 44.1 kHz is the one rate every Android device must record at.
    override val sampleRate: Int = 44_100

    // read() runs on a worker while stop() may come from the main thread: the lock keeps a
    // released AudioRecord from being read.
    private val lock = Any()
    private var record: AudioRecord? = null
    private var buf = ShortArray(0)

    // The recorder screen only opens once the microphone permission is granted.
    @SuppressLint("MissingPermission")
    override fun start(): AppError? = synchronized(lock) {
        val min = AudioRecord.getMinBufferSize(sampleRate, CHANNEL, ENCODING)
        if (min <= 0) return MIC_FAILED
        // Half a second of room, so a slow poll doesn't lose audio.
        val bytes = maxOf(min, sampleRate)
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNEL, ENCODING, bytes)
        } catch (_: SecurityException) {
            return ErrorCodes.MIC_DENIED
        } catch (_: Exception) {
            return MIC_FAILED
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return MIC_FAILED }
        runCatching { r.startRecording() }
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) { r.release(); return MIC_FAILED }
        record = r
        buf = ShortArray(bytes / 2)
        null
    }

    override fun stop() = synchronized(lock) {
        val r = record ?: return
        record = null
        runCatching { r.stop() }
        r.release()
    }

    /** What the mic has ready now (possibly nothing); null once stopped or on a read error. */
    override fun read(): ShortArray? = synchronized(lock) {
        val r = record ?: return null
        val n = r.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING)
        if (n < 0) null else buf.copyOf(n)
    }

    private companion object {
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        val MIC_FAILED = AppError(
            "REC-001", "The microphone couldn't start recording.",
            "Close other apps using the mic (calls, recorders), then tap Record again.",
        )
    }
}
