/*
 * Shows the song library screen: an import button that opens a system document picker, a status
 * line for the latest import, the user's imported songs with a two-tap delete, and the bundled
 * songs sorted by level. A picked URI takes one of two paths. Files that
 * AudioDecoder.looksLikeAudio accepts are decoded and passed to SongRepo.importAudio. Any other
 * file is read by readPicked and handed to SongRepo.import through doImport. Both paths run their
 * heavy work on AppDispatchers.compute and share the busy, importNote and importError state that
 * drives the button label and the messages.
 */
package com.welneria.guitarnoodle.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.health.ErrorCodes
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.songs.AudioDecoder
import com.welneria.guitarnoodle.songs.SongParseException
import com.welneria.guitarnoodle.songs.SongRepo
import com.welneria.guitarnoodle.songs.SongRepo.Bundled
import com.welneria.guitarnoodle.songs.SongRepo.ImportResult
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.Pill
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.color
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlin.io.use
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a picked document: its display name (falling back to the last path segment)
 * and its bytes, at most 20,000,001 of them. Returns null if anything fails.
 */
private fun readPicked(ctx: Context, uri: Uri): Pair<String, ByteArray>? = runCatching {
    // Fallback name is the text after the last '/' of the URI's last path segment, or "song" when
    // the URI has no path segment.
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "song"
    // The provider's DISPLAY_NAME wins when the cursor has a first row with a non-null value;
    // otherwise the fallback name is used.
    val display = ctx.contentResolver.query(
        uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
    )?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: name
    // readNBytes stops at 20,000,001 bytes, so a 25,000,000-byte file arrives as exactly
    // 20,000,001 bytes. A provider that returns no stream makes the whole read null.
    val bytes = ctx.contentResolver.openInputStream(uri)
        ?.use { it.readNBytes(20_000_001) } ?: return@runCatching null
    display to bytes
}.getOrNull()

/**
 * The song library: your imported songs on top, then the bundled ones.
 *
 * Import hands the OS a wildcard picker. Recordings, recognized by name and MIME type,
 * are turned into chord charts; any other file is read and handed to the song importer.
 */
@Composable
fun SongLibraryScreen(onOpenSong: (id: String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    val imported = app.db.songs().observeAll().collectAsState(initial = emptyList())
    val bundled = remember { SongRepo.bundled(context) }

    var importError by remember { mutableStateOf<String?>(null) }
    var importNote by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var deleteArmed by remember { mutableStateOf<String?>(null) }

    // busy is cleared once the importer returns, before the result is shown. A success clears any
    // old error and reports the warning count, pluralized: one warning gives "(1 note about the
    // file)", three give "(3 notes about the file)". A failure clears the note and shows the
    // message.
    suspend fun doImport(name: String, bytes: ByteArray) {
        busy = true
        val r = withContext(AppDispatchers.compute) { SongRepo.import(app, name, bytes) }
        busy = false
        when (r) {
            is ImportResult.Success -> {
                importError = null
                importNote = "Imported \"${r.entity.title}\"${
                    if (r.warnings.isEmpty()) "" else " (${r.warnings.size} note${if (r.warnings.size == 1) "" else "s"} about the file)"
                }"
            }
            is ImportResult.Failure -> { importNote = null; importError = r.message }
        }
    }

    // The callback receives a null URI when the user backs out of the picker, and then nothing
    // happens.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // This coroutine belongs to the screen's composition scope, so it is cancelled if the
        // screen leaves composition.
        scope.launch {
            val mime = context.contentResolver.getType(uri)
            // This name and the resolver's MIME type together decide whether the pick is treated
            // as a recording. "recording" is used only when the URI has no path segment.
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "recording"
            if (AudioDecoder.looksLikeAudio(name, mime)) {
                // A recording, not a song file: decode it and estimate its chords,
                // with a note shown while that runs.
                busy = true
                // On this path the progress note is set and any old error is cleared before
                // decoding starts, so the message area shows progress rather than a stale result.
                importNote = "Listening to the recording..."
                importError = null
                // A SongParseException thrown by either decoding or chord estimation becomes a
                // Failure, with its own message or a default text.
                val result = kotlinx.coroutines.withContext(AppDispatchers.compute) {
                    try {
                        SongRepo.importAudio(app, name, AudioDecoder.decode(context, uri))
                    } catch (e: SongParseException) {
                        ImportResult.Failure(e.message ?: "that audio couldn't be read")
                    }
                }
                busy = false
                when (result) {
                    is ImportResult.Success -> {
                        importNote = "Made a chord chart from \"${result.entity.title}\". " +
                            "It's an estimate: check it by ear"
                    }
                    is ImportResult.Failure -> { importNote = null; importError = result.message }
                }
            } else {
                // readPicked swallows every error into null, so any read failure surfaces as the
                // same generic message.
                val picked = kotlinx.coroutines.withContext(AppDispatchers.compute) { readPicked(context, uri) }
                if (picked == null) { importNote = null; importError = "that file couldn't be opened" }
                else doImport(picked.first, picked.second)
            }
        }
    }

    ScreenFrame(title = "Songs", onBack = onBack) {
        Text(
            "Pick a song, slow it down, loop the hard bar. Every song teaches one idea.",
            color = Tokens.muted, fontSize = 14.sp
        )
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            text = if (busy) "Reading the file..." else "Import a song file",
            modifier = Modifier.fillMaxWidth().testTag("import_song"),
            color = Tokens.repertoire,
            enabled = !busy,
            onClick = { pick.launch(arrayOf("*/*")) }
        )
        Text(
            "Guitar Pro 3/4/5, MusicXML, AlphaTex, or a recording (mp3, m4a, wav) to get its chords",
            color = Tokens.muted, fontSize = 12.sp,
            modifier = Modifier.testTag("import_hint")
        )
        // The note and the error are normally exclusive, because each result path sets one and
        // clears the other.
        importNote?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Tokens.teal, fontSize = 14.sp, modifier = Modifier.testTag("import_note"))
        }
        importError?.let {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.testTag("import_error")) { ErrorCard(ErrorCodes.importFailed(it)) }
        }
        Spacer(Modifier.height(16.dp))

        // mine follows whatever the database flow emits, starting from an empty list.
        val mine = imported.value
        if (mine.isNotEmpty()) {
            Text("Your songs", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            for (s in mine) {
                // Imported songs get no level, so SongRow shows no pill for them. A blank artist
                // falls back to the file extension.
                SongRow(
                    title = s.title,
                    subtitle = s.artist.ifBlank { "Imported .${s.ext}" },
                    level = null,
                    pillar = Pillar.Repertoire,
                    tag = "song:${s.id}",
                ) { onOpenSong(s.id) }
                // deleteArmed holds a single id, so only one song can be armed at a time. Tapping
                // Delete on another song moves the arm to that song.
                val armed = deleteArmed == s.id
                // deleteArmed is reset only after SongRepo.delete returns, inside the launched
                // coroutine.
                Text(
                    if (armed) "Tap again to delete this song for good" else "Delete",
                    color = if (armed) Tokens.coral else Tokens.muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp).testTag("delete:${s.id}").clickable {
                        // Two taps delete a song, as with a take: the first arms it, the second deletes it.
                        if (deleteArmed != s.id) deleteArmed = s.id
                        else scope.launch { SongRepo.delete(app, s); deleteArmed = null }
                    },
                )
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(8.dp))
        }

        Text("Built-in songs", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The bundled set is loaded once per composition via remember; a load failure shows an
        // error card instead of the list.
        when (bundled) {
            is Bundled.Failed -> ErrorCard(ErrorCodes.songsFailed(bundled.message))
            is Bundled.Loaded -> {
                // Easiest first; songs without an index entry go last.
                for (w in bundled.songs.sortedBy { it.entry?.level ?: 99 }) {
                    // A missing index entry becomes "", and Pillar.valueOf throws on that or on
                    // any unknown name, so both cases fall back to Repertoire.
                    val pillar = runCatching { Pillar.valueOf(w.entry?.pillar ?: "") }
                        .getOrDefault(Pillar.Repertoire)
                    // The index blurb is preferred as the subtitle; songs without an entry show
                    // the song's artist instead.
                    SongRow(
                        title = w.song.title,
                        subtitle = w.entry?.blurb ?: w.song.artist,
                        level = w.entry?.level,
                        pillar = pillar,
                        tag = "song:${w.song.id}",
                    ) { onOpenSong(w.song.id) }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Draws one tappable card for a song: the whole card fires onClick, and a level pill colored by
 * the pillar appears only when a level is given.
 */
@Composable
private fun SongRow(
    title: String, subtitle: String, level: Int?, pillar: Pillar,
    tag: String, onClick: () -> Unit
) {
    Card(Modifier.testTag(tag).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the remaining width, which pushes the pill to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Tokens.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.width(8.dp))
            if (level != null) Pill("Lv $level", pillar.color())
        }
    }
}
