/*
 * Reads the whole file into memory and checks its first four bytes for a RIFF tag. WAV bytes go to
 * WavFile and come back as 16-bit samples scaled to floats. Anything else is reopened by URI
 * through MediaExtractor and MediaCodec, which feed and drain in one loop, averaging the channels
 * into a growing float buffer. The extractor and the codec are released in finally blocks, whether
 * decoding ends normally or throws.
 */
package com.welneria.guitarnoodle.songs

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.welneria.guitarnoodle.recorder.WavFile
import java.nio.ByteOrder

/**
 * Turns a picked recording into mono samples for [AudioAnalyzer]: WAV through [WavFile], any
 * other format through the platform's extractor and decoder. Every failure is a
 * [SongParseException] whose message the library shows as it is.
 */
object AudioDecoder {
    /**
     * These are matched against the lowercased text after the last dot. A name with no dot gives
     * an empty extension that never matches, so only the MIME check can accept it.
     */
    private val EXTENSIONS = setOf("wav", "mp3", "m4a", "aac", "ogg", "flac", "opus")

    /** A recording rather than a song file, by its extension or its MIME type. */
    fun looksLikeAudio(name: String, mime: String?): Boolean =
        name.substringAfterLast('.', "").lowercase() in EXTENSIONS || mime?.startsWith("audio/") == true

    /** Reads and decodes the recording at [uri]. */
    fun decode(context: Context, uri: Uri): DecodedAudio {
        // A null stream and any exception while opening or reading both end in the same "couldn't
        // be opened" error.
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: throw SongParseException("that recording couldn't be opened")
        // Fewer than four bytes can't hold the RIFF tag checked next.
        if (bytes.size < 4) throw SongParseException("that recording is empty")
        // A WAV is told by its RIFF header, whatever its name.
        if (String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF") {
            // WavFile's own message is passed on when it has one.
            val wav = try {
                WavFile.decode(bytes)
            } catch (e: WavFile.WavException) {
                throw SongParseException(e.message ?: "that wav recording couldn't be read")
            }
            // Dividing by 32768 maps the 16-bit range to -1 up to just under 1; for example, 16384
            // becomes 0.5.
            return DecodedAudio(FloatArray(wav.pcm.size) { wav.pcm[it] / 32768f }, wav.sampleRate)
        }
        // The bytes read above are used only for the RIFF check; the extractor opens the uri
        // again.
        return decodeCompressed(context, uri)
    }

    /** mp3, m4a and the like: the platform decoder's 16-bit output, channels averaged to mono. */
    private fun decodeCompressed(context: Context, uri: Uri): DecodedAudio {
        val extractor = MediaExtractor()
        try {
            try {
                extractor.setDataSource(context, uri, null)
            } catch (e: Exception) {
                throw SongParseException("that recording couldn't be opened")
            }
            // The first track whose MIME type starts with audio/ is decoded; any other track, such
            // as video, is ignored.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw SongParseException("that file has no sound in it")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // A missing decoder for the MIME type, or a failed configure or start, becomes the
            // "can't decode" message.
            val codec = try {
                MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                    .also { it.configure(format, null, null, 0); it.start() }
            } catch (e: Exception) {
                throw SongParseException("this phone can't decode that kind of recording. Try a wav or mp3 file")
            }
            // The buffer starts at 65536 floats and at least doubles whenever it is full.
            var out = FloatArray(1 shl 16)
            var n = 0
            try {
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                while (!outputDone) {
                    if (!inputDone) {
                        // The wait is 10,000 microseconds. A negative index means no input buffer
                        // is free yet, so the loop goes on to drain output.
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            // readSampleData returns a negative size at the end of the track. An
                            // empty buffer flagged END_OF_STREAM then tells the codec that no more
                            // input is coming.
                            if (size < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // Other negative results, such as try-again-later, fall through and the loop
                    // repeats.
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The decoder's real rate and layout can differ from the container's.
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (o >= 0) {
                        val buf = codec.getOutputBuffer(o)!!
                        // Only the valid region, from offset to offset + size, is read.
                        buf.position(info.offset).limit(info.offset + info.size)
                        // The output is read as 16-bit samples in the device's byte order,
                        // interleaved by channel.
                        val shorts = buf.order(ByteOrder.nativeOrder()).asShortBuffer()
                        // Frames are samples divided by channels; for example, 4096 stereo shorts
                        // give 2048 frames.
                        val frames = shorts.remaining() / channels.coerceAtLeast(1)
                        if (n + frames > out.size) out = out.copyOf(maxOf(out.size * 2, n + frames))
                        for (f in 0 until frames) {
                            var sum = 0f
                            for (c in 0 until channels) sum += shorts.get(f * channels + c)
                            // Each frame's channel mean is scaled to -1..1: left 16384 and right 0
                            // give 8192 / 32768 = 0.25.
                            out[n++] = sum / channels / 32768f
                        }
                        // The buffer goes back unrendered, so the codec can reuse it.
                        codec.releaseOutputBuffer(o, false)
                        // Only end of stream on the output side ends the loop, so samples still
                        // held inside the codec are drained first.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            } catch (e: Exception) {
                // Any failure inside the loop becomes a SongParseException naming the exception
                // class; the finally block still stops and releases the codec.
                throw SongParseException("that recording couldn't be decoded (${e.javaClass.simpleName})")
            } finally {
                // runCatching keeps a failing stop from skipping release.
                runCatching { codec.stop() }
                codec.release()
            }
            // Trims the growth slack; the rate is the last one the container or the codec
            // reported.
            return DecodedAudio(out.copyOf(n), rate)
        } finally {
            // This runs on every path, including the SongParseExceptions thrown above.
            extractor.release()
        }
    }
}
