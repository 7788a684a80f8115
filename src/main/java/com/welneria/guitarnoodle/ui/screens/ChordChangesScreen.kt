/*
 * Runs a one-minute chord-change test: the user picks a two-chord pair or a progression in a
 * chosen key, a three-second countdown opens the mic, and a loop reads recent audio about every
 * 100 ms, matches it against the chord list and passes each result to a SequenceCounter whose
 * change count becomes the score. All state lives in remembered Compose variables, and phase moves
 * Pick, Countdown, Running, Done. The effect keyed on phase carries out each move, so a button or
 * the effect itself sets phase and the effect restarts in the next branch. A finished run is saved
 * under the practice id and compared with the earlier best for that id.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.ChordId
import com.welneria.guitarnoodle.audio.ChordMatcher
import com.welneria.guitarnoodle.audio.ChromaAnalyzer
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.ChordChangeRunEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.SequenceCounter
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.songs.SongDoctor
import com.welneria.guitarnoodle.theory.ChangeSets
import com.welneria.guitarnoodle.theory.ChordLookup
import com.welneria.guitarnoodle.ui.SessionTracker
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.ChordDiagram
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Used for the loop limit, the seconds-left display, the progress bar, the stored run length and
 * the result text, so changing it changes all of them together.
 */
private const val TEST_SECONDS = 60
/**
 * Pause after each frame; analysis time adds to it, so frames are at least this far apart.
 */
private const val FRAME_MS = 100L

/**
 * A frame must be this far above the saved noise floor to be matched, e.g. a floor of -60 dB needs
 * -52 dB or louder, otherwise it shows "too quiet" and counts as no chord.
 */
private const val LEVEL_MARGIN_DB = 8.0

/**
 * Each entry becomes one chip, and pairIndex indexes this list; the practice id is built as
 * "$a-$b" (e.g. "G-C"), so renaming or reordering a pair changes the key its best score is stored
 * under.
 */
private val PAIRS = listOf(
    "G" to "C", "C" to "D", "D" to "G", "A" to "D", "E" to "A",
    "Em" to "Am", "Am" to "Dm", "G" to "Em", "C" to "Am",
)
/**
 * Chip labels with their pitch classes 0 to 11; only the number is kept in keyPc, and the spelling
 * used in ids comes from SongDoctor.noteName instead.
 */
private val KEYS = listOf("C" to 0, "Db" to 1, "D" to 2, "Eb" to 3, "E" to 4, "F" to 5,
    "F#" to 6, "G" to 7, "Ab" to 8, "A" to 9, "Bb" to 10, "B" to 11)

/**
 * prefs supplies handedness, noise floor, A4 tuning and the calibrated flag; onBack goes straight
 * to ScreenFrame.
 */
@Composable
fun ChordChangesScreen(prefs: Prefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The cast requires the application object to be GuitarNoodleApp; it is only used for app.db.
    val app = ctx.applicationContext as GuitarNoodleApp
    // May be null, in which case only the error card is shown.
    val content = ContentRepo.get(ctx)
    TrackSession("chord_changes", Pillar.Technique)

    // Kept while a progression is selected, so clearing setId brings back the last chosen pair.
    var pairIndex by remember { mutableIntStateOf(0) }
    var setId by remember { mutableStateOf<String?>(null) }
    // Switches the progression list between major and minor keys.
    var minorMode by remember { mutableStateOf(false) }
    // 7 matches the "G" entry in KEYS; it only affects progressions, because pairs use fixed chord
    // names.
    var keyPc by remember { mutableIntStateOf(7) }   // default key of G
    var phase by remember { mutableStateOf(Phase.Pick) }
    var countdown by remember { mutableIntStateOf(3) }
    var secondsLeft by remember { mutableIntStateOf(TEST_SECONDS) }
    var count by remember { mutableIntStateOf(0) }
    var currentSeen by remember { mutableStateOf<ChordId?>(null) }
    // Mirrors seq.nextIndex after each frame and picks which card gets the "next" border.
    var sequenceIndex by remember { mutableIntStateOf(0) }
    var best by remember { mutableIntStateOf(0) }
    // Set only at the end of a run and cleared by the Start and Go again buttons.
    var newBest by remember { mutableStateOf(false) }
    var micError by remember { mutableStateOf<AppError?>(null) }
    // Mic level in dB and the matcher's score line, both written by the matcher.
    var micLevelDb by remember { mutableLongStateOf(-120L) }
    var scoreLine by remember { mutableStateOf("") }
    val leftHanded = prefs.leftHanded

    // `set == null` means a two-chord pair.
    val set = setId?.let { ChangeSets.byId(it) }

    // Rebuilt on every recomposition; for a progression the id joins the set id with the key's
    // spelled note name, so each key keeps its own best score.
    val practice: Practice = if (set != null) {
        val chords = ChangeSets.chords(set, keyPc)
        Practice(
            id = "${set.id}@${SongDoctor.noteName(keyPc, SongDoctor.usesFlats(keyPc, set.minorKey))}",
            names = chords.map { it.name },
            title = "${set.title} in ${ChangeSets.keyName(keyPc, set.minorKey)}",
        )
    } else {
        // Pairs ignore keyPc and minorMode entirely.
        val (a, b) = PAIRS[pairIndex]
        Practice("$a-$b", listOf(a, b), "$a ↔ $b")
    }
    // Parsed once per chord list, not every frame.
    val parsed = remember(practice.names) { practice.names.map { ChordId.parse(it) } }

    // Reloads the stored best whenever the practice changes; no earlier runs gives 0.
    LaunchedEffect(practice.id) { best = app.db.chordChanges().best(practice.id) ?: 0 }
    // Keyed on Unit so it only runs on leaving the screen, stopping the mic even if the user backs
    // out mid-test.
    DisposableEffect(Unit) { onDispose { AudioEngine.stopInput() } }

    // Runs the countdown, then the one-minute test.
    LaunchedEffect(phase, practice.id) {
        // Opening the mic can fail; the error is shown on the Pick screen. Otherwise the noise
        // floor is set before the three one-second steps, and setting Running restarts this effect
        // into the test branch below.
        if (phase == Phase.Countdown) {
            micError = AudioEngine.startInput()
            if (micError != null) { phase = Phase.Pick; return@LaunchedEffect }
            AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
            for (n in 3 downTo 1) { countdown = n; delay(1000) }
            phase = Phase.Running
            return@LaunchedEffect
        }
        // Pick and Done need no background work.
        if (phase != Phase.Running) return@LaunchedEffect

        // Fewer than two parsed chords cannot form a change, so the test drops back to Pick.
        val targets = parsed.filterNotNull()
        if (targets.size < 2) { phase = Phase.Pick; return@LaunchedEffect }

        // Resets the visible counters so Go again starts from zero rather than the last result.
        count = 0; secondsLeft = TEST_SECONDS; currentSeen = null; sequenceIndex = 0
        // A fresh counter per run; it tracks the expected chord, the next index and the change
        // count.
        val seq = SequenceCounter(targets)
        val matcher = ChromaAnalyzer()
        // Sized to the analyzer's window; readRecent fills it with the latest input samples.
        val buf = FloatArray(matcher.size)
        // Elapsed time comes from the clock rather than a frame count, so slow frames do not
        // lengthen the test.
        val started = AppClock.now()
        // Each chord appears once as a candidate, e.g. a list G, C, D, G gives the three
        // candidates G, C and D.
        val inSequence = targets.distinct()

        while (true) {
            val elapsed = AppClock.now() - started
            // Ends once 60 000 ms have passed.
            if (elapsed >= TEST_SECONDS * 1000L) break
            // Whole seconds remaining: elapsed 0 gives 60 and 59 500 gives 1, so 0 is never shown
            // while running.
            secondsLeft = TEST_SECONDS - (elapsed / 1000).toInt()
            SessionTracker.touch()
            // Audio work runs on the compute dispatcher; the result is null when no recent audio
            // was read or the frame is too quiet, otherwise whatever matchTarget returns.
            val id = withContext(AppDispatchers.compute) {
                if (!AudioEngine.readRecent(buf)) return@withContext null
                // The sample rate is clamped to at least 8000 so a zero or unknown rate never
                // reaches the analyzer.
                val frame = matcher.analyze(buf, AudioEngine.inputSampleRate().coerceAtLeast(8000), prefs.a4Hz)
                micLevelDb = frame.levelDb.toLong()
                if (frame.levelDb < prefs.noiseFloorDb + LEVEL_MARGIN_DB) {
                    scoreLine = "too quiet"
                    return@withContext null
                }
                // Read before onFrame, so the score line compares the chord the counter is waiting
                // for with the strongest other candidate.
                val expected = seq.expected
                // Null when inSequence holds no chord other than the expected one.
                val rival = inSequence.filter { it != expected }.maxByOrNull { ChordMatcher.score(frame.chroma, it) }
                scoreLine = buildString {
                    // Produces text such as "C 0.71 · G 0.40 (needs …)"; two-decimal formatting
                    // follows the default locale.
                    append("%s %.2f".format(expected.name, ChordMatcher.score(frame.chroma, expected)))
                    if (rival != null) append(" · %s %.2f".format(rival.name, ChordMatcher.score(frame.chroma, rival)))
                    // The threshold is display text only; the returned call comes from matchTarget, not from
                    // these scores.
                    append(" (needs %.2f)".format(ChordMatcher.MIN_TARGET_SCORE))
                }
                ChordMatcher.matchTarget(frame.chroma, inSequence)
            }
            // Compared with each parsed chord to light up the card being heard; null shows
            // "listening…".
            currentSeen = id
            // The counter decides whether this frame completes a change; count and the next index
            // are read back straight after.
            seq.onFrame(id, elapsed)
            count = seq.changes
            sequenceIndex = seq.nextIndex
            delay(FRAME_MS)
        }
        // Releases the mic before the database work; the dispose handler covers leaving early.
        AudioEngine.stopInput()

        // Read before the insert so the new run is compared only with earlier runs.
        val prev = app.db.chordChanges().best(practice.id) ?: 0
        app.db.chordChanges().insert(
            ChordChangeRunEntity(pair = practice.id, changes = count,
                seconds = TEST_SECONDS, ts = AppClock.now())
        )
        // A zero run never counts as a best; a first non-zero run counts because prev is 0.
        newBest = count > prev && count > 0
        best = maxOf(prev, count)
        phase = Phase.Done
    }

    ScreenFrame("Chord Changes", onBack) {
        // Shown above every phase and cleared when the next startInput succeeds.
        micError?.let { ErrorCard(it); Spacer(Modifier.height(10.dp)) }
        if (content == null) {
            ErrorCard(contentError); return@ScreenFrame
        }
        // Any chord name that fails to parse replaces the whole screen with the error card.
        if (parsed.any { it == null }) {
            ErrorCard(contentError); return@ScreenFrame
        }

        // Joins names with an en dash, e.g. "G – C – D".
        val chordLine = practice.names.joinToString(" \u2013 ")

        when (phase) {
            Phase.Pick -> {
                Text(
                    "Strum back and forth between two chords, or round a whole progression, " +
                        "for one minute. The mic counts every change it recognises cleanly. " +
                        "Use the same strum each time and let the whole chord ring.",
                    color = Tokens.muted, fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))

                // ---- Two-chord pairs ----
                Text("Two chords", color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PAIRS.forEachIndexed { i, (a, b) ->
                        Chip("$a ↔ $b", selected = setId == null && i == pairIndex, color = Tokens.technique) {
                            pairIndex = i; setId = null
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // ---- Progressions ----
                Text("Chord progressions (3 or 4 chords)", color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("Major keys", selected = !minorMode, color = Tokens.amber) {
                        minorMode = false
                        // Switching mode clears a progression from the other mode so the selected
                        // set always appears in the visible list.
                        if (set?.minorKey == true) setId = null
                    }
                    Chip("Minor keys", selected = minorMode, color = Tokens.amber) {
                        minorMode = true
                        if (set?.minorKey == false) setId = null
                    }
                }
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Lists only the progressions for the current major or minor mode.
                    ChangeSets.forKeyMode(minorMode).forEach { s ->
                        Chip(s.title, selected = setId == s.id, color = Tokens.repertoire) {
                            setId = s.id
                        }
                    }
                }
                // The key picker, blurb and song list appear only when a progression is chosen.
                set?.let { s ->
                    Spacer(Modifier.height(10.dp))
                    Text("Key of", color = Tokens.muted, fontSize = 13.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        KEYS.forEach { (name, pc) ->
                            Chip(name, selected = keyPc == pc, color = Tokens.teal) { keyPc = pc }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(s.blurb, modifier = Modifier.testTag("set_blurb"), color = Tokens.text, fontSize = 14.sp)
                    Text("Heard in: ${s.songs}", color = Tokens.muted, fontSize = 12.sp)
                }

                Spacer(Modifier.height(14.dp))
                Text(
                    if (set != null) practice.title else chordLine,
                    modifier = Modifier.testTag("practice_title"),
                    color = Tokens.amber, fontSize = 18.sp, fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(6.dp))

                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A repeated chord is drawn once; cards are 150 dp wide for up to two distinct
                    // chords, otherwise 110 dp.
                    practice.names.distinct().forEach { name ->
                        val drawn = ChordLookup.best(name, content)
                        Card(modifier = Modifier.width(if (practice.names.distinct().size <= 2) 150.dp else 110.dp)
                            .testTag("pick_chord:$name")) {
                            Text(name, color = Tokens.amber, fontSize = 22.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.height(6.dp))
                            drawn?.let { ChordDiagram(it.def, leftHanded, baseFret = it.baseFret) }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Card {
                    Text("Your best for ${practice.title}", color = Tokens.muted, fontSize = 12.sp)
                    // A best of 0 is read as no score, matching the zero-run rule at the end of
                    // the test.
                    Text(if (best > 0) "$best changes" else "No score yet",
                        color = Tokens.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("A beginner might manage about 15. A comfortable player 40 or more.",
                        color = Tokens.muted, fontSize = 12.sp)
                }

                Spacer(Modifier.height(14.dp))
                if (!prefs.calibrated) {
                    Text("Tip: run Calibrate first so the app knows how noisy your room is.",
                        color = Tokens.amber, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // Only changes phase; the keyed effect then opens the mic and runs the countdown.
                PrimaryButton("Start the 1-minute test", modifier = Modifier.fillMaxWidth(), onClick = {
                    newBest = false; phase = Phase.Countdown
                })
            }

            // ---- The test itself ----
            Phase.Countdown -> {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(40.dp))
                    Text(
                        if (practice.names.size == 2) "Get ready: ${practice.names[0]} and ${practice.names[1]}"
                        else "Get ready: $chordLine",
                        color = Tokens.muted, fontSize = 16.sp, textAlign = TextAlign.Center,
                    )
                    Text("$countdown", color = Tokens.amber, fontSize = 120.sp, fontWeight = FontWeight.Black)
                    Text("Hold the first chord. Start strumming when the test begins.",
                        color = Tokens.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }

            Phase.Running -> {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$count", color = Tokens.amber, fontSize = 110.sp, fontWeight = FontWeight.Black)
                    Text("clean changes", color = Tokens.muted, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(
                        progress = { (TEST_SECONDS - secondsLeft) / TEST_SECONDS.toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                        color = Tokens.teal,
                        trackColor = Tokens.card,
                    )
                    Text("$secondsLeft s left", color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(14.dp))
                FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    practice.names.forEachIndexed { i, name ->
                        val hearing = currentSeen == parsed[i]
                        // The next chord gets a 3 dp amber border; the others get a zero-width
                        // border.
                        val isNext = i == sequenceIndex
                        Card(
                            modifier = Modifier.width(if (practice.names.size <= 2) 150.dp else 80.dp)
                                .testTag(if (isNext) "next_chord" else "chord_card")
                                .border((if (isNext) 3 else 0).dp, if (isNext) Tokens.amber else Tokens.card,
                                    RoundedCornerShape(20.dp))
                        ) {
                            Text(name, modifier = Modifier.align(Alignment.CenterHorizontally),
                                color = if (hearing) Tokens.teal else if (isNext) Tokens.amber else Tokens.muted,
                                fontSize = if (practice.names.size <= 2) 40.sp else 26.sp,
                                fontWeight = FontWeight.Black)
                            Text(
                                if (hearing) "hearing it ✓"
                                else if (isNext && practice.names.size > 2) "play next" else " ",
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                color = if (hearing) Tokens.teal else Tokens.amber, fontSize = 11.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    Text("Mic $micLevelDb dB", color = Tokens.muted, fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(if (currentSeen == null) "listening…" else "recognised", color = Tokens.muted, fontSize = 11.sp)
                }
                Text(scoreLine, modifier = Modifier.fillMaxWidth(), color = Tokens.muted, fontSize = 11.sp,
                    textAlign = TextAlign.Center)
            }

            Phase.Done -> {
                Card {
                    Text(if (newBest) "New personal best! 🎉" else "Time's up",
                        color = if (newBest) Tokens.teal else Tokens.text, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold)
                    Text("$count", color = Tokens.amber, fontSize = 72.sp, fontWeight = FontWeight.Black)
                    Text(
                        (if (practice.names.size == 2)
                            "clean changes between ${practice.names[0]} and ${practice.names[1]}"
                        else "clean changes through $chordLine") + " in $TEST_SECONDS seconds",
                        color = Tokens.muted, fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Best: $best", color = Tokens.text, fontSize = 15.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        when {
                            count == 0 -> "Nothing was recognised. Check the mic level, strum the whole chord, and try again."
                            count < 15 -> "A solid start. Slow, clean changes beat fast messy ones."
                            count < 40 -> "Nice. Keep your fingers close to the strings between chords."
                            else -> "Fast and clean. Try a harder one, or the same one in another key."
                        },
                        color = Tokens.muted, fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Reruns the same practice; the Running branch resets count and the other
                // counters.
                PrimaryButton("Go again", modifier = Modifier.fillMaxWidth(), onClick = {
                    newBest = false; phase = Phase.Countdown
                })
                Spacer(Modifier.height(8.dp))
                // Returns to Pick without clearing count or best; best is reloaded only if the
                // practice id changes.
                PrimaryButton("Pick other chords", Modifier.fillMaxWidth(), Tokens.knowledge, onClick = {
                    phase = Phase.Pick
                })
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
