/*
 * Re-drills notes the player has missed before: it reads past note attempts from the database,
 * turns them into a queue of weak notes and steps through them one at a time while the microphone
 * listens. For each note a fresh NoteHold gets a mic reading roughly every 33 ms until it accepts
 * the pitch or the player skips. Then finish records the verdict once and stores a new attempt
 * row. Shared state ties the effects together: listenFrom gates readings after a reference tone,
 * hintShown stops a success from counting as fixed, and result both ends the polling loop and
 * swaps the buttons for "Next note".
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.audio.Tuning
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.AttemptRow
import com.welneria.guitarnoodle.engines.MistakeGym
import com.welneria.guitarnoodle.engines.NoteHold
import com.welneria.guitarnoodle.engines.WeakNote
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** MIDI note for a string (1 = thinnest) and fret in standard tuning. */
private fun midiOf(string: Int, fret: Int): Int =
    Tuning.byId("standard").strings[6 - string] + fret

/**
 * Renders one of four states in order: loading, empty queue, all notes tried, or drilling the
 * current note.
 */
@Composable
fun MistakeGymScreen(prefs: Prefs, onBack: () -> Unit) {
    // The cast throws if the application object is not a GuitarNoodleApp.
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    // Target pitch and the displayed cents both use the user's A4 reference.
    val a4 = prefs.a4Hz

    TrackSession("mistake_gym", Pillar.Knowledge)

    // null means not loaded yet and an empty list means nothing to practise; the render code
    // branches on exactly these.
    var queue by remember { mutableStateOf<List<WeakNote>?>(null) }
    // Index into queue; once it reaches the queue size, getOrNull yields null and the summary card
    // shows.
    var index by remember { mutableIntStateOf(0) }
    // Counts only hint-free successes, so it can be lower than the number of notes played.
    var fixed by remember { mutableIntStateOf(0) }
    // null while listening, then the verdict for the current note.
    var result by remember { mutableStateOf<Boolean?>(null) }
    // A note played after a hint does not count as fixed.
    var hintShown by remember { mutableStateOf(false) }

    // Readings before this time are ignored, so the reference tone is not
    // taken as the answer.
    var listenFrom by remember { mutableLongStateOf(0L) }

    // Re-created for each note, locked on its pitch at the user's A4.
    var hold by remember { mutableStateOf<NoteHold?>(null) }
    // Live text under the feedback: "…" while readings are gated, empty when there is no pitch.
    var heard by remember { mutableStateOf("") }

    var error by remember { mutableStateOf<AppError?>(null) }

    // Replaces the queue and resets every per-pass value; setting result back to null lets the
    // polling loop run again for the first note.
    suspend fun load() {
        val rows = app.db.attempts().noteAttempts()
            .map { AttemptRow(it.moduleId, it.itemRef, it.ts, it.ok) }
        queue = MistakeGym.weakNotes(rows)
        index = 0
        fixed = 0
        result = null
        hintShown = false
        heard = ""
    }

    /** Records the verdict once per note; only a hint-free play counts as fixed. */
    fun finish(note: WeakNote, ok: Boolean) {
        // A second call for the same note is ignored, so only the first verdict is stored.
        if (result != null) return
        // Example: a correct play after pressing Hint gives result true but clean false, so fixed
        // stays the same and the row is saved as not ok.
        val clean = ok && !hintShown
        result = ok
        if (clean) fixed += 1
        scope.launch {
            // The row passes id 0L, a ref built from string, fret and the pitch name without its
            // octave, the time, the clean flag and the hold's last cents reading.
            app.db.attempts().insert(
                AttemptEntity(
                    0L, "mistake_gym",
                    MistakeGym.refFor(note.string, note.fret, Notes.name(midiOf(note.string, note.fret)).dropLast(1)),
                    AppClock.now(), clean,
                    hold?.lastCents, null,
                ),
            )
        }
    }

    // Load the weak notes once.
    LaunchedEffect(Unit) { load() }

    // null both while the queue is loading and after the last note.
    val current = queue?.getOrNull(index)
    val midi = current?.let { midiOf(it.string, it.fret) }

    // New note: lock a fresh hold on its pitch and start listening now.
    LaunchedEffect(current) {
        // Runs on every note change; with no note, hold becomes null and the loop below has
        // nothing to feed.
        hold = midi?.let { NoteHold(it, a4) }
        listenFrom = AppClock.now()
    }

    // The mic stays open for the whole screen; startInput() reports an error,
    // or null when it started.
    DisposableEffect(Unit) {
        // The noise floor is set before input starts, so the first readings use it.
        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
        error = AudioEngine.startInput()
        // Both stops run on every dispose: the mic and any reference tone still playing.
        onDispose {
            AudioEngine.stopInput()
            ReferenceTone.stop()
        }
    }

    // Poll the mic until the current note has a verdict. Keyed on the verdict
    // too, so listening stops as soon as there is one.
    LaunchedEffect(current, result) {
        val note = current ?: return@LaunchedEffect
        // Skip sets result, which cancels this effect through its key; on relaunch the condition
        // fails at once.
        while (result == null) {
            val reading = AudioEngine.read()
            val now = AppClock.now()
            val h = hold
            if (h != null) {
                // Pitchless readings go in as 0.0 Hz. A true return means the hold accepted the
                // note.
                if (h.onReading(if (reading.hasPitch) reading.hz else 0.0, now, listenFrom)) {
                    finish(note, ok = true)
                    break
                }
                // Cents print with a sign and no decimals, so 12.4 shows as "+12" and -3.6 as
                // "-4".
                heard = when {
                    now < listenFrom -> "…"
                    reading.hasPitch -> {
                        val n = Notes.nearest(reading.hz, a4)
                        "${n.name} (${"%+.0f".format(n.cents)}¢)"
                    }
                    else -> ""
                }
            }
            // The delay is also where cancellation takes effect when the note or verdict changes.
            delay(33L)
        }
    }

    ScreenFrame("Mistake Gym", onBack) {
        error?.let { ErrorCard(it); Spacer(Modifier.height(10.dp)) }

        val q = queue
        if (q == null) {
            Text("Looking at what you missed…", color = Tokens.muted)
            return@ScreenFrame
        }

        // No weak notes to practise.
        if (q.isEmpty()) {
            Card(Modifier.testTag("gym_empty")) {
                // The copy states the clearing rule, two right answers in a row; change both together.
                Text(text = "Nothing to fix right now 🎉", color = Tokens.teal, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = "When you miss a note in the Fretboard Finder or Sight-Reading, it shows up here for a quick re-drill. Two right answers in a row and it's gone.", color = Tokens.muted, fontSize = 14.sp)
            }
            return@ScreenFrame
        }

        // Every note in the queue has been tried.
        if (current == null) {
            Card(Modifier.testTag("gym_done")) {
                // fixed counts clean plays only, so a note played after a hint does not add to it.
                Text("Fixed $fixed of ${q.size}", color = Tokens.teal, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                // This text shows only when every note in the pass was played without a hint.
                Text(
                    if (fixed == q.size) "All of them. A note is cleared after two right answers in a row, so check again later."
                    else "The rest will be waiting next time. No rush.",
                    color = Tokens.muted, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Reloading reads the database again, so the attempts just saved are included.
            PrimaryButton("Check again", modifier = Modifier.fillMaxWidth().testTag("gym_again")) {
                scope.launch { load() }
            }
            return@ScreenFrame
        }

        val note = current
        // Non-null here because current is non-null and midi is computed from it.
        val targetMidi = midi!!
        Text(
            "Note ${index + 1} of ${q.size}",
            modifier = Modifier.testTag("gym_progress"),
            color = Tokens.knowledge, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))

        val noteName = Notes.name(targetMidi).dropLast(1)            // pitch name without the octave

        // ── Target: the six strings, with the fret marked on the target one. ─
        Card(Modifier.testTag("gym_target:${note.string}:${note.fret}")) {
            Text(
                "Play $noteName on the ${ordinal(note.string)} string",
                color = Tokens.text, fontSize = 22.sp, fontWeight = FontWeight.Black,
            )
            Text("You've missed this one ${note.misses} time${if (note.misses == 1) "" else "s"}.",
                color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))

            // Strings are drawn from 6 down to 1, thickest at the top.
            for (s in 6 downTo 1) {
                val on = s == note.string
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(s.toString(), modifier = Modifier.width(18.dp),
                        color = if (on) Tokens.amber else Tokens.muted,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // Line thickness is s / 2 + 1 in integer maths: string 6 is 4 dp, strings 5
                    // and 4 are 3 dp, 3 and 2 are 2 dp, and string 1 is 1 dp.
                    Box(Modifier.weight(1f).height((s / 2 + 1).dp)
                        .background(if (on) Tokens.amber else Tokens.muted.copy(alpha = 0.5f)))
                    if (on && (hintShown || result != null)) {
                        // The fret shows only after a hint or once the note is settled.
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier.size(26.dp)
                                .background(Tokens.amber, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Text(note.fret.toString(), color = Tokens.bg,
                            fontSize = 13.sp, fontWeight = FontWeight.Black) }
                    } else Spacer(Modifier.width(34.dp))
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // ── Feedback ───────────────────────────────────────────────────────
        Card {
            // A clean success is checked first; a success after a hint falls through to the second
            // case.
            val s = when {
                result == true && !hintShown -> "✓ Got it. $noteName, fret ${note.fret}"
                result == true -> "Played it, with a hint. It stays on the list"
                result == false -> "It's fret ${note.fret}. It stays on the list"
                else -> "Play it on your guitar…"
            }
            Text(s, modifier = Modifier.testTag("gym_feedback"),
                color = if (result == true && !hintShown) Tokens.teal else Tokens.text,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Shown only while listening, and only once there is something to report.
            if (result == null && heard.isNotEmpty()) {
                Text("Hearing: $heard", color = Tokens.muted, fontSize = 14.sp)
            }
        }

        Spacer(Modifier.height(10.dp))

        if (result == null) {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Plays the target; listening resumes once the tone has died away.
                PrimaryButton("🔊 Hear it", color = Tokens.ear, modifier = Modifier.weight(1f)) {
                    ReferenceTone.play(Notes.midiToHz(targetMidi, a4))
                    // Example: a tap at time t ignores readings until t + 2450 ms, and "…" shows
                    // meanwhile.
                    listenFrom = AppClock.now() + 2000 + 450
                }
                PrimaryButton("💡 Hint", color = Tokens.amber, modifier = Modifier.weight(1f)) {
                    // The hint only reveals the fret marker; listening goes on, but a later
                    // success is no longer clean.
                    hintShown = true
                }
            }
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Skip, show me", color = Tokens.card, modifier = Modifier.fillMaxWidth()) {
                // Saves the note as a miss and shows the fret through the settled state.
                finish(note, ok = false)
            }
        } else {
            PrimaryButton(if (index + 1 < q.size) "Next note" else "Finish",
                modifier = Modifier.fillMaxWidth().testTag("gym_next")) {
                // Moving past the last note makes current null, which shows the summary; any other
                // index change triggers a new hold.
                index += 1; result = null; hintShown = false; heard = ""
            }
        }

        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Any value other than 1 to 5 falls through to "6th (thickest)".
 */
private fun ordinal(string: Int): String = when (string) {
    1 -> "1st (thinnest)"; 2 -> "2nd"; 3 -> "3rd"
    4 -> "4th"; 5 -> "5th"; else -> "6th (thickest)"
}
