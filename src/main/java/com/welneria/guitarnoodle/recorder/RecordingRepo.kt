package com.welneria.guitarnoodle.recorder

import android.content.Context
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.RecordingEntity
import java.io.File

object RecordingRepo {
    private fun dir(ctx: Context): File = File(ctx.filesDir, "recordings").apply { mkdirs() }

    fun fileFor(ctx: Context, e: RecordingEntity): File = File(dir(ctx), e.fileName)

    sealed interface SaveResult {
        data class Saved(val entity: RecordingEntity) : SaveResult
        data class Failed(val message: String) : SaveResult
    }

    /** Write the WAV and its db row — the file goes first and the row second, so a row never
     *  points at a file that wasn't fully written. */
    suspend fun save(
        app: GuitarNoodleApp,
        pcm: ShortArray,
        sampleRate: Int,
        title: String = "",
    ): SaveResult {
        val now = AppClock.now()
        // The file name and createdMs come from the same timestamp.
        val name = "take-$now.wav"
        return try {
            File(dir(app), name).writeBytes(WavFile.encode(pcm, sampleRate))
            // durationMs is samples × 1000 / rate, so 88,200 samples at 44,100 Hz gives 2,000 ms.
            val entity = RecordingEntity(
                fileName = name,
                label = title,
                createdMs = now,
                epochDay = AppClock.today(),
                durationMs = pcm.size * 1000L / sampleRate,
                sampleRate = sampleRate,
            )
            val id = app.db.recordings().insert(entity)
            SaveResult.Saved(entity.copy(id = id))
        } catch (t: Throwable) {
            // This covers a failed write and a failed insert alike, so no file is left without a
            // row. runCatching keeps a failing delete from replacing the original error.
            runCatching { File(dir(app), name).delete() }
            SaveResult.Failed(
                "couldn't save the recording (${t.message?.take(60)}). " +
                    "Check that your phone has free space"
            )
        }
    }

    /** Read one back for playback. Null means the file is gone or unreadable. */
    fun load(ctx: Context, e: RecordingEntity): WavFile.Wav? = runCatching {
        WavFile.decode(fileFor(ctx, e).readBytes())
    }.getOrNull()

    suspend fun delete(app: GuitarNoodleApp, e: RecordingEntity) {
        // A missing or undeletable file doesn't stop the row from being removed.
        runCatching { fileFor(app, e).delete() }
        app.db.recordings().delete(e.id)
    }

    // ── presentation helpers ───────────────────────────────────────────────────

    fun ago(epochDay: Long, today: Long): String {
        // A negative gap reads as "today". 20 days gives "2 weeks ago" and 100 gives "3 months
        // ago".
        val d = (today - epochDay).toInt()
        return when {
            d <= 0 -> "today"
            d == 1 -> "yesterday"
            d < 14 -> "$d days ago"
            d < 60 -> "${d / 7} weeks ago"
            d < 730 -> "${d / 30} months ago"
            else -> "${d / 365} years ago"
        }
    }

    fun clock(ms: Long): String {
        // Partial seconds are dropped: 125,900 ms gives "2:05".
        val total = (ms / 1000).toInt()
        return "%d:%02d".format(total / 60, total % 60)
    }
}
