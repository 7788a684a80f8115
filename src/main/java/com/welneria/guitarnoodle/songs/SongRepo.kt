package com.welneria.guitarnoodle.songs

import android.content.Context
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.SongEntity
import java.io.File

/**
 * Loads the song library: bundled songs (assets/content/songs/, validated against the lesson
 * content) plus songs a student imported themselves (files copied into app-private storage and
 * rebuilt from the Room index on demand).
 */
object SongRepo {
    sealed interface Bundled {
        data class Loaded(val songs: List<LibrarySong>) : Bundled
        data class Failed(val message: String) : Bundled
    }

    /**
     * Failed is cached too, so a failure is not retried until setBundledForTests replaces it or
     * the process restarts.
     */
    @Volatile private var cachedBundled: Bundled? = null

    @Synchronized
    fun bundled(ctx: Context): Bundled =
        cachedBundled ?: run {
            val result = try {
                val songs = SongLibrary.parseBundled(
                    readBundled(ctx, "index.json"),
                    { file -> readBundled(ctx, file) },
                )
                val content = ContentRepo.get(ctx)
                // With no lesson content available, validation is skipped and the songs load
                // unchecked.
                val problems = if (content != null) SongLibrary.validate(songs, content) else emptyList()
                if (problems.isEmpty()) Bundled.Loaded(songs)
                else Bundled.Failed("${problems.size} song problem(s). First: ${problems.first()}")
            } catch (t: Throwable) {
                Bundled.Failed("Couldn't read the bundled songs: ${t.message?.take(160)}")
            }
            cachedBundled = result
            result
        }

    private fun readBundled(ctx: Context, file: String): String =
        ctx.assets.open("content/songs/$file").bufferedReader().use { it.readText() }

    /** Test hook. */
    @Synchronized internal fun setBundledForTests(b: Bundled) { cachedBundled = b }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "songs").also { it.mkdirs() }

    sealed interface ImportResult {
        data class Success(val entity: SongEntity, val warnings: List<ParseWarning>) : ImportResult
        data class Failure(val message: String) : ImportResult
    }

    /**
     * Import a song file the student picked. Parse + playability are checked BEFORE anything is
     * stored, and every failure is a human-readable message.
     */
    suspend fun `import`(
        app: GuitarNoodleApp,
        fileName: String,
        bytes: ByteArray,
        trackIndex: Int? = null,
    ): ImportResult {
        // The suffix keeps the low 24 bits of the content hash as hex, so a negative hash still
        // gives a non-negative value of at most six digits; a hash of -1 gives "ffffff".
        val id = "imp-${AppClock.now()}-${bytes.contentHashCode().toLong().and(0xFFFFFF).toString(16)}"
        val parsed = try {
            SongImporter.parse(fileName, bytes, id, trackIndex)
        } catch (e: SongParseException) {
            return ImportResult.Failure(e.message ?: "that file couldn't be read")
        } catch (t: Throwable) {
            return ImportResult.Failure("that file couldn't be read (${t::class.java.simpleName})")
        }
        try {
            // The rendered audio is thrown away; only whether rendering throws matters.
            SongSynth(8000).render(parsed.song) // playability gate, before we store
        } catch (t: Throwable) {
            return ImportResult.Failure("that song was read but can't be played (${t::class.java.simpleName})")
        }
        // A name with no dot falls back to "bin". Only letters and digits survive, capped at 8, so
        // "Song.GP5" gives "gp5" and the stored name can hold no path separators.
        val ext = fileName.substringAfterLast('.', "bin").lowercase().filter { it.isLetterOrDigit() }.take(8).ifBlank { "bin" }
        // Order of effects: bytes land on disk BEFORE the row, so a Room write that fails mid-import
        // can never leave an orphaned row whose bytes are missing.
        return try {
            File(dir(app), "$id.$ext").writeBytes(bytes)
            val entity = SongEntity(id, parsed.song.title, parsed.song.artist, ext, AppClock.now(), trackIndex)
            app.db.songs().insert(entity)
            ImportResult.Success(entity, parsed.warnings)
        } catch (t: Throwable) {
            ImportResult.Failure("couldn't save the song (${t.message?.take(80)}). Check that your phone has free space")
        }
    }

    /**
     * Decoded PCM in, a stored playable song out (or a human-readable reason). The analysis is
     * stored as AlphaTex and imported like any other song file.
     */
    suspend fun importAudio(
        app: GuitarNoodleApp,
        fileName: String,
        audio: DecodedAudio,
        a4: Double = 440.0,
    ): ImportResult {
        // Any exception from the analysis is reported the same way as not hearing a beat.
        val analysis = try {
            AudioAnalyzer.analyze(audio.pcm, audio.sampleRate, a4 = a4)
        } catch (t: Throwable) {
            null
        }
        if (analysis == null) return ImportResult.Failure(
            "couldn't hear a steady beat in that recording. Try a clearer one, " +
                "at least 10 seconds long, with strummed or picked guitar",
        )
        // No chord heard on any beat is a failure the student can act on, not an empty song
        // that plays silence.
        if (analysis.chords.all { it == null }) return ImportResult.Failure(
            "heard a beat (about ${analysis.bpm} BPM) but no clear chords. Try a recording with " +
                "less noise or other instruments",
        )
        // For example, "my_song-take.wav" becomes "my song take".
        val title = fileName.substringBeforeLast('.').replace('_', ' ').replace('-', ' ').trim().ifBlank { "Recording" }
        val texName = "$title.atex"
        return `import`(app, texName, AudioAnalyzer.toAlphaTex(analysis, title).toByteArray())
    }

    /** Rebuild a library entry from its stored bytes. */
    fun loadImported(ctx: Context, e: SongEntity): LibrarySong? = try {
        val bytes = File(dir(ctx), "${e.id}.${e.ext}").readBytes()
        // The original file name is not stored, so a placeholder name carries the stored
        // extension.
        val parsed = SongImporter.parse("x.${e.ext}", bytes, e.id, e.trackIndex)
        LibrarySong(
            entry = null,
            song = parsed.song.copy(title = e.title, artist = e.artist),
            warnings = parsed.warnings,
        )
    } catch (t: Throwable) {
        // A missing file or a parse error drops this entry rather than failing the caller.
        null
    }

    suspend fun delete(app: GuitarNoodleApp, e: SongEntity) {
        // A failed file delete is ignored and the row is still removed.
        runCatching { File(dir(app), "${e.id}.${e.ext}").delete() }
        app.db.songs().delete(e.id)
    }

    /** Find any song in library + bundled lesson songs by id. */
    suspend fun find(app: GuitarNoodleApp, id: String): LibrarySong? {
        (bundled(app) as? Bundled.Loaded)?.songs?.firstOrNull { it.song.id == id }?.let { return it }
        // Bundled songs win on an id clash. When bundled loading failed, only imported songs are
        // searched.
        return app.db.songs().get(id)?.let { loadImported(app, it) }
    }
}
