package com.welneria.guitarnoodle.recorder

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * WAV ⇄ PCM. Pure, no framework.
 *
 * Writes mono, 16-bit PCM, little-endian.
 *
 * [decode] walks the chunks rather than assuming a fixed 44-byte header, so a file with extra
 * chunks (LIST, fact) before its data still reads.
 */
object WavFile {

    /** Mono 16-bit PCM → the bytes of a WAV file. */
    fun encode(pcm: ShortArray, sampleRate: Int): ByteArray {
        // This matches the range decode accepts, so every file written here reads back.
        require(sampleRate in 8_000..192_000) { "unusual sample rate $sampleRate" }
        val dataLen = pcm.size * 2
        val out = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray())
        // The RIFF size counts everything after its own 8-byte header: 44 + dataLen − 8.
        out.putInt(36 + dataLen)
        out.put("WAVE".toByteArray())
        out.put("fmt ".toByteArray())
        out.putInt(16)                                // fmt chunk size
        out.putShort(1)                               // PCM
        out.putShort(1)                               // mono
        out.putInt(sampleRate)
        out.putInt(sampleRate * 2)                    // byte rate: 1 channel × 16-bit
        out.putShort(2)                               // block align
        out.putShort(16)                              // bits per sample
        out.put("data".toByteArray())
        out.putInt(dataLen)
        for (s in pcm) out.putShort(s)
        return out.array()
    }

    class Wav(val pcm: ShortArray, val sampleRate: Int) {
        val durationMs: Long get() = pcm.size * 1000L / sampleRate
    }

    /** Thrown by [decode]; the message is a user-facing sentence. */
    class WavException(message: String) : Exception(message)

    /** Mono or stereo both come back as mono (stereo channels are averaged). Only 16-bit PCM is
     *  accepted. Requires a `data` chunk.
     *
     *  Throws [WavException] with a user-facing sentence on anything it can't read. */
    fun decode(bytes: ByteArray): Wav {
        fun fail(msg: String): Nothing = throw WavException(msg)
        /**
         * 44 bytes is the header encode writes for an empty recording.
         */
        if (bytes.size < 44) fail("that recording is too small to be a sound file")
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * ISO-8859-1 maps each byte to one char, so tags compare byte for byte.
         */
        fun tag(o: Int) = String(bytes, o, 4, Charsets.ISO_8859_1)
        if (tag(0) != "RIFF" || tag(8) != "WAVE") fail("that file isn't a wav recording")

        var pos = 12
        /**
         * These defaults stand if no fmt chunk comes before data. fmt 0 then fails the 16-bit
         * check below.
         */
        var fmt: Short = 0
        var channels: Short = 1
        var rate = 44_100
        var bits: Short = 16
        var dataStart = 0
        var dataLen = 0
        while (true) {
            if (pos + 8 > bytes.size) fail("that recording has no sound in it")
            val id = tag(pos)
            val size = buf.getInt(pos + 4)
            // Sizes of 2 GiB or more read back negative and are rejected here.
            if (size < 0) fail("that recording is damaged")
            // Chunks other than fmt and data are skipped.
            when (id) {
                "fmt " -> {
                    if (size < 16 || pos + 8 + 16 > bytes.size) fail("that recording is damaged")
                    fmt = buf.getShort(pos + 8)
                    channels = buf.getShort(pos + 10)
                    rate = buf.getInt(pos + 12)
                    bits = buf.getShort(pos + 22)
                }
                "data" -> { dataStart = pos + 8; dataLen = size; break }
            }
            // Long arithmetic keeps a huge size from wrapping past the bounds check.
            val next = pos + 8L + size + (size and 1)   // RIFF chunks are word-aligned
            if (next > bytes.size) fail("that recording has no sound in it")
            pos = next.toInt()
        }
        if (fmt != 1.toShort() || bits != 16.toShort()) fail("only 16-bit recordings can be played")
        if (channels !in 1..2) fail("that recording has an unusual layout")
        if (rate !in 8_000..192_000) fail("that recording has an unusual sample rate")

        // Read up to what's actually there, so a cut-off file keeps what it has.
        val avail = (bytes.size - dataStart).coerceAtMost(dataLen)
        /**
         * A trailing partial frame is dropped, so 1,002 stereo bytes give 250 frames.
         */
        val frames = avail / (channels * 2)
        val out = ShortArray(frames)
        for (i in 0 until frames) {
            out[i] = if (channels == 1.toShort()) buf.getShort(dataStart + i * 2)
            else {
                // Short plus Short adds as Int, so the sum can't overflow before it is halved.
                val l = buf.getShort(dataStart + i * 4)
                val r = buf.getShort(dataStart + i * 4 + 2)
                ((l + r) / 2).toShort()
            }
        }
        return Wav(out, rate)
    }
}
