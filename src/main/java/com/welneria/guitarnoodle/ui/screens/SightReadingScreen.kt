/*
 * Runs a sight-reading drill: it loads a rating from the skill table, asks SightReading for a
 * question at the level that rating gives, then shows the target as a staff note or a TAB mark. A
 * LaunchedEffect keyed on the current question reads AudioEngine every 33 ms and feeds each pitch
 * to a NoteHold. This goes on until the hold succeeds or the user skips. Both paths go through
 * finish, which scores the question once, updates the rating and writes the skill and attempt rows
 * in the background. The shared `result` state is null while a question is open, and `listenFrom`
 * decides from when readings count.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppRandom
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.engines.Elo
import com.welneria.guitarnoodle.engines.NoteHold
import com.welneria.guitarnoodle.engines.ReadingMode
import com.welneria.guitarnoodle.engines.SightQuestion
import com.welneria.guitarnoodle.engines.SightReading
import com.welneria.guitarnoodle.engines.StaffPos
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After 25 s on one question the hint turns on by itself, so a later correct answer still scores
 * as not ok.
 */
private const val AUTO_HINT_MS = 25000L
private const val BOTTOM_STEP = -10
private const val SKILL_KEY = "knowledge:reading"
private const val STEP_DP = 6f          // dp between diatonic steps
/**
 * Highest staff step on the canvas: y() places step 14 one STEP_DP below the top, and each lower
 * step 6 dp further down.
 */
private const val TOP_STEP = 14

/** Sight-reading drill: read a note from the staff or tab and play it; a held pitch on the detector
 *  answers. Level follows the ELO rating. Guitar music is written an octave above sounding. */
@Composable
fun SightReadingScreen(prefs: Prefs, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    // Remembered so every question on this screen draws from the same generator across
    // recompositions.
    val rng = remember { AppRandom.create() }
    val a4 = prefs.a4Hz

    TrackSession("sight_reading", Pillar.Knowledge)

    // Persisted ELO rating on this engine's skill key.
    val rating = remember { mutableStateOf(Elo.START) }
    // Count of answers stored alongside the rating in the skill row, carried forward from the
    // stored value.
    val answered = remember { mutableIntStateOf(0) }
    // Flips to true once the stored rating is read; the first question waits for it.
    val loaded = remember { mutableStateOf(false) }

    val mode = remember { mutableStateOf(ReadingMode.STAFF) }
    val question = remember { mutableStateOf<SightQuestion?>(null) }
    val result = remember { mutableStateOf<Boolean?>(null) }
    val hintShown = remember { mutableStateOf(false) }
    // Time the current question appeared; the auto-hint delay and the attempt's timingMs both
    // measure from it.
    val shownAt = remember { mutableLongStateOf(0L) }
    // Readings before this time are shown as "…" and passed to NoteHold with this bound; "Hear it"
    // pushes it into the future.
    val listenFrom = remember { mutableLongStateOf(0L) }
    val hold = remember { mutableStateOf<NoteHold?>(null) }
    val heard = remember { mutableStateOf("") }
    // Session tallies live only in memory and restart with the screen.
    val sessionOk = remember { mutableIntStateOf(0) }
    val sessionAll = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<AppError?>(null) }
    // Falls back to the pillar rating when this skill has no rating yet.
    LaunchedEffect(Unit) {
        val own = app.db.skills().get(SKILL_KEY)
        // Example: with no row for this key but a pillar row, the pillar's elo becomes the start
        // rating while answered stays 0, so the first finish creates this key's row.
        rating.value = own?.elo ?: (app.db.skills().get("pillar:Knowledge")?.elo ?: Elo.START)
        answered.intValue = own?.answered ?: 0
        loaded.value = true
    }

    // Resetting result and building a new question also changes the key of the capture effect,
    // which restarts listening for the new target.
    fun nextQuestion(newMode: ReadingMode = mode.value) {
        val q = SightReading.question(Elo.levelFor(rating.value), rng, newMode, question.value)
        question.value = q
        result.value = null; hintShown.value = false; heard.value = ""
        shownAt.longValue = AppClock.now()
        listenFrom.longValue = shownAt.longValue
        // A fresh NoteHold per question keeps progress toward the old target from counting for the
        // new one.
        hold.value = NoteHold(q.targetMidi, a4)
    }

    // Present the first question once the rating has loaded (skip if already set).
    LaunchedEffect(loaded.value) { if (loaded.value && question.value == null) nextQuestion() }

    fun finish(qq: SightQuestion, correct: Boolean) {
        // Detector success and Skip both call this, so the first call wins and any later call for
        // the same question returns at once.
        if (result.value != null) return
        // A correct answer after a hint counts as not ok for rating and session score, while
        // result still stores true so the feedback can say "with a hint".
        val ok = correct && !hintShown.value
        result.value = correct
        sessionAll.intValue += 1; if (ok) sessionOk.intValue += 1
        // The question level's difficulty is what Elo.update weighs the outcome against.
        val exp = Elo.difficultyForLevel(qq.level)
        val newRating = Elo.update(rating.value, exp, ok)
        rating.value = newRating
        answered.intValue += 1
        val ms = (AppClock.now() - shownAt.longValue).toInt()
        // The DB writes run in the screen's scope so the UI updates at once; rating and answered
        // are captured values, read after the increments above.
        scope.launch {
            app.db.skills().upsert(SkillEntity(SKILL_KEY, newRating, answered.intValue))
            app.db.attempts().insert(AttemptEntity(
                moduleId = "sight_reading",
                itemRef = "sr:${qq.mode.name}:s${qq.string}f${qq.fret}:L${qq.level}",
                ts = AppClock.now(), ok = ok,
                cents = hold.value?.lastCents, timingMs = ms))
        }
    }

    // Capture + judge until the question is answered or skipped.
    LaunchedEffect(question.value) {
        // A new question cancels the old loop and starts this one; a null question starts nothing.
        val qq = question.value ?: return@LaunchedEffect
        // Ends when finish sets result, either by a held pitch or by Skip, or when the effect is
        // cancelled.
        while (result.value == null) {
            val r = AudioEngine.read(); val now = AppClock.now()
            hold.value?.let { h ->
                if (h.onReading(if (r.hasPitch) r.hz else 0.0, now, listenFrom.longValue)) { finish(qq, true); break }
                // Status text: "…" while listening is deferred, otherwise the nearest note with
                // signed whole cents, e.g. 3.4 cents shows "(+3¢)".
                heard.value = when {
                    now < listenFrom.longValue -> "…"
                    r.hasPitch -> Notes.nearest(r.hz, a4).let { n -> "%s (%+.0f¢)".format(n.name, n.cents) }
                    else -> ""
                }
            }
            if (!hintShown.value && now - shownAt.longValue > AUTO_HINT_MS) { hintShown.value = true }
            delay(33)
        }
    }
    // Microphone up while the screen is shown; input, then the reference tone, stop when it goes.
    DisposableEffect(Unit) { AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb); error.value = AudioEngine.startInput(); onDispose {
        AudioEngine.stopInput()
        ReferenceTone.stop()
    } }

    val q = question.value
    ScreenFrame("Sight-Reading", onBack) {
        error.value?.let { ErrorCard(it); Spacer(Modifier.height(10.dp)) }
        // Leaves the frame content early until the first question exists.
        if (q == null) { Text("Loading…", color = Tokens.muted); return@ScreenFrame }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReadingMode.entries.forEach { m ->
                Chip(m.label, mode.value == m, Tokens.knowledge) {
                    // Tapping the active mode does nothing; another mode replaces the open
                    // question unscored.
                    if (m != mode.value) { mode.value = m; nextQuestion(m) }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Level ${q.level}", color = Tokens.knowledge, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${sessionOk.intValue}/${sessionAll.intValue} right", Modifier.testTag("sr_score"), color = Tokens.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))

        // The test tag exposes mode and target MIDI number so tests can read the expected answer.
        Card(Modifier.testTag("sr_target:${q.mode.name}:${q.targetMidi}")) {
            Text(q.prompt, color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(10.dp))
            if (q.mode == ReadingMode.STAFF) {
                StaffView(q.staff)
                Text("Guitar music is written an octave higher than it sounds.", color = Tokens.muted, fontSize = 11.sp)
            } else {
                TabStrip(q.string, q.fret)
            }
        }

        Spacer(Modifier.height(10.dp))
        Card {
            val r = result.value
            Text(
                when {
                    // Order matters: a correct answer with the hint on falls through to the next
                    // branch.
                    r == true && !hintShown.value -> "✓ Yes! ${q.soundingName}"
                    r == true -> "Played it: ${q.soundingName} (with a hint)"
                    // False comes only from Skip, so this shows the full answer.
                    r == false -> "It's ${q.soundingName}: string ${q.string}, fret ${q.fret}"
                    else -> "Play it on your guitar…"
                },
                Modifier.testTag("sr_feedback"),
                color = if (r == true) Tokens.teal else Tokens.text,
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            if (r == null && heard.value.isNotEmpty()) {
                Text("Hearing: ${heard.value}", color = Tokens.muted, fontSize = 14.sp)
            }
            if (r == null && hintShown.value) {
                Text("Hint: ${q.soundingName}, string ${q.string}, fret ${q.fret}", Modifier.testTag("sr_hint"), color = Tokens.amber, fontSize = 14.sp)
            }
        }

        Spacer(Modifier.height(10.dp))
        // Listen, hint and skip controls exist only while the question is open; afterwards only
        // "Next note".
        if (result.value == null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton("🔊 Hear it", Modifier.weight(1f), Tokens.ear) {
                    ReferenceTone.play(Notes.midiToHz(q.targetMidi, a4))
                    // Don't judge the reference tone itself.
                    listenFrom.longValue = AppClock.now() + 2000 + 450
                }
                PrimaryButton("💡 Hint", Modifier.weight(1f), Tokens.amber) { hintShown.value = true }
            }
            Spacer(Modifier.height(8.dp))
            // Skip is scored as a wrong answer.
            PrimaryButton("Skip, show me", Modifier.fillMaxWidth(), Tokens.card) { finish(q, false) }
        } else {
            // Keeps the current mode for the next question.
            PrimaryButton("Next note", Modifier.fillMaxWidth().testTag("sr_next")) { nextQuestion() }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/** Standard 5-line staff with a treble clef, a note head with stem, sharp, and ledger lines. */
@Composable
fun StaffView(pos: StaffPos) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current.density
    fun px(v: Float) = v * density
    // Higher steps sit higher on screen: step 8 maps to 42 dp and step 0 to 90 dp from the top,
    // before density scaling.
    fun y(s: Int) = px(STEP_DP * (TOP_STEP - s) + STEP_DP)
    val line = Tokens.muted

    Canvas(Modifier.fillMaxWidth().height(156.dp).testTag("staff:${pos.writtenName}:${pos.steps}")) {
        val w = size.width
        // The five staff lines sit on the even steps 0, 2, 4, 6 and 8.
        for (i in 0..4) drawLine(line, Offset(0f, y(2 * i)), Offset(w, y(2 * i)), strokeWidth = px(1.2f))
        drawLine(line, Offset(1f, y(0)), Offset(1f, y(8)), strokeWidth = px(2f)) // barline
        // Treble clef "G".
        drawText(measurer, "G", topLeft = Offset(px(10f), y(5) - px(4f)),
            style = TextStyle(color = Tokens.knowledge, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic))

        // Note, ledger lines and sharp all center horizontally at 60% of the width.
        val cx = w * 0.60f
        // Ledger lines.
        pos.ledgerSteps.forEach { s ->
            val yy = y(s)
            // Each ledger line is 28 dp wide, centered on the note.
            drawLine(Tokens.text, Offset(cx - px(14f), yy), Offset(cx + px(14f), yy), strokeWidth = px(1.5f))
        }
        // Note head.
        val rx = px(7.5f); val ry = px(5.7f)
        drawOval(Tokens.amber, topLeft = Offset(cx - rx, y(pos.steps) - ry), size = Size(rx * 2, ry * 2))
        // Stem up below the middle line, down from it.
        if (pos.steps < 4) drawLine(Tokens.amber, Offset(cx + rx - 1f, y(pos.steps)), Offset(cx + rx - 1f, y(pos.steps + 7)), strokeWidth = px(1.8f))
        else drawLine(Tokens.amber, Offset(cx - rx + 1f, y(pos.steps)), Offset(cx - rx + 1f, y(pos.steps - 7)), strokeWidth = px(1.8f))
        // The sharp sign sits 32 dp left of the note center, raised 13 dp from its step.
        if (pos.sharp) drawText(measurer, "♯", topLeft = Offset(cx - px(32f), y(pos.steps) - px(13f)),
            style = TextStyle(color = Tokens.amber, fontSize = 26.sp, fontWeight = FontWeight.Bold))
    }
}

/** A TAB strip: the fret number is marked on the target string. */
@Composable
fun TabStrip(string: Int, fret: Int) {
    Column(Modifier.fillMaxWidth().testTag("tabstrip:$string:$fret"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Indexed by string number minus one, so string 1 is the top row.
        val names = listOf("e", "B", "G", "D", "A", "E")   // string 1 (thin e) at top
        for (s in 1..6) {
            // Only the row matching `string` gets the fret marker; a number outside 1..6 marks no
            // row.
            val here = s == string
            Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(names[s - 1], Modifier.width(18.dp), color = Tokens.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Box(Modifier.weight(1f).height(1.dp).background(Tokens.muted.copy(alpha = 0.6f)))  // the wire
                if (here) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        Modifier.size(28.dp).background(Tokens.amber, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text("$fret", color = Tokens.bg, fontSize = 14.sp, fontWeight = FontWeight.Black) }
                } else {
                    // 36 dp matches the 8 dp gap plus the 28 dp marker, so every wire ends at the
                    // same x.
                    Spacer(Modifier.width(36.dp))
                }
            }
        }
    }
}
