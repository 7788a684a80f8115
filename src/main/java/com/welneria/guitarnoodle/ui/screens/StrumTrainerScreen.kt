/*
 * Runs metronome strumming rounds, grades the heard strum onsets against a chosen pattern, then
 * adjusts tempo and a stored skill rating. Pressing start increments roundId, which relaunches the
 * round effect. That effect awaits RoundRunner, builds the expected strum times, grades them,
 * feeds the tempo ladder, prefs and Elo, and writes the skill and attempt records. Audio input
 * starts when the screen enters composition and stops with the metronome when it leaves; going to
 * the background cancels a running round through the stored job. PatternGrid draws the pattern
 * with the current beat lit, and strumAdvice turns the grade into one line of coaching.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.engines.Elo
import com.welneria.guitarnoodle.engines.StrumPattern
import com.welneria.guitarnoodle.engines.StrumPatterns
import com.welneria.guitarnoodle.engines.TempoLadder
import com.welneria.guitarnoodle.engines.TimingGrader
import com.welneria.guitarnoodle.engines.TimingResult
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.OnAppBackgrounded
import com.welneria.guitarnoodle.ui.RoundProgress
import com.welneria.guitarnoodle.ui.RoundRunner
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.StepButton
import com.welneria.guitarnoodle.ui.theme.Tokens

import kotlinx.coroutines.Job
import kotlin.math.abs

/**
 * Bars graded per round: the runner gets 4 * BARS = 16 music beats, the expected list holds BARS
 * copies of the pattern, and the status line caps its bar count here.
 */
private const val BARS = 4
/**
 * Key under which this screen's rating and answered count are read and upserted.
 */
private const val SKILL_KEY = "technique:strum"

@Composable
fun StrumTrainerScreen(prefs: Prefs, onBack: () -> Unit) {
    // The cast throws ClassCastException unless the application object is a GuitarNoodleApp.
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    TrackSession("strum_trainer", Pillar.Technique)
    var pattern by remember { mutableStateOf(StrumPatterns.ALL.first()) }
    // A tempo set by hand starts a new ladder there, so the next round's tempo follows it.
    var ladder by remember { mutableStateOf(TempoLadder(prefs.strumBpm)) }
    var bpm by remember { mutableIntStateOf(ladder.bpm) }
    // Round trigger: 0 means none has been requested, and each increment restarts the keyed effect
    // below, which cancels any earlier run of it.
    var roundId by remember { mutableIntStateOf(0) }
    var running by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<RoundProgress?>(null) }
    var round by remember { mutableStateOf<StrumRound?>(null) }
    var error by remember { mutableStateOf<AppError?>(null) }
    // Job of the round effect in progress, kept so backgrounding can cancel it from outside the
    // effect.
    var roundJob by remember { mutableStateOf<Job?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var rating by remember { mutableStateOf(Elo.START) }
    var answered by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        // Fall back to the pillar rating when this skill has no record yet.
        val skill = app.db.skills().get(SKILL_KEY)
        rating = skill?.elo ?: (app.db.skills().get("pillar:Technique")?.elo ?: Elo.START)
        answered = skill?.answered ?: 0
    }

    // A cancelled coroutine stops at its next suspension point, so the effect may never reach its
    // own resets of running and progress; they are cleared here instead.
    OnAppBackgrounded {
        if (running) {
            roundJob?.cancel()
            running = false
            progress = null
            note = "The round stopped because the app went to the background. Start another when you're ready."
        }
    }

    // Keyed on Unit, so input starts once per visit. A non-null error blocks rounds and disables
    // the start button until the error card's retry clears it.
    DisposableEffect(Unit) {
        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
        error = AudioEngine.startInput()
        onDispose {
            AudioEngine.stopMetronome()
            AudioEngine.stopInput()
        }
    }

    LaunchedEffect(roundId) {
        if (roundId == 0 || error != null) return@LaunchedEffect
        roundJob = coroutineContext[Job]
        note = null
        running = true
        round = null
        progress = null
        // Values are captured before the long await, so grading and the saved records use the
        // settings the round was played with.
        val pat = pattern
        val tempo = bpm
        val floor = prefs.noiseFloorDb
        val out =
            RoundRunner.run(bpm = tempo, musicBeats = 4 * BARS, noiseFloorDb = floor) { progress = it }
        running = false
        progress = null
        // A runner error is shown and ends the round without grading, touching the ladder or
        // writing records.
        out.error?.let { error = it; return@LaunchedEffect }
        val clock = out.clock ?: return@LaunchedEffect
        // A clock returned without an error is taken to have a trusted first beat.
        val startBeat = clock.firstTrustedBeat!!

        // Expected strum timestamps = the pattern repeated each bar, in ms.
        val offset = (4 - startBeat).toDouble()
        val expected = buildList {
            for (bar in 0 until BARS) {
                for (hit in pat.hits) {
                    val beat = bar * 4 + offset + hit
                    add(clock.timeOfBeat(beat)!!)
                }
            }
        }
        // The grading window is derived from the tempo being played, and the grade uses the stored
        // latency, the value the result card shows as the phone's audio delay.
        val window = TimingGrader.windowFor(tempo.toDouble())
        val timing = TimingGrader.grade(expected, out.onsetsMs, prefs.latencyMs.toDouble(), window)
        // The ladder returns the next tempo. Saving it to prefs makes the next visit build its
        // ladder there, and bpm follows it for display.
        val next = ladder.record(timing.clean)
        prefs.strumBpm = next
        round = StrumRound(timing, tempo, next, pat.id)
        bpm = next

        // Integer division: 120 BPM gives 70 / 12 = 5; 60 BPM gives 0, raised to 1; 200 BPM gives
        // 12, capped at 10.
        val level = ((tempo - 50) / 12).coerceIn(1, 10)
        // A clean round counts as a win against the level's difficulty, otherwise as a loss.
        rating = Elo.update(rating, Elo.difficultyForLevel(level), timing.clean)
        answered += 1
        app.db.skills().upsert(SkillEntity(SKILL_KEY, rating, answered))
        // Each round is logged with its pattern id and tempo in itemRef, as in
        // "strum:<id>:bpm120", and the mean absolute error as its timing.
        app.db.attempts().insert(
            AttemptEntity(
                moduleId = "strum_trainer",
                itemRef = "strum:${pat.id}:bpm$tempo",
                ts = AppClock.now(),
                ok = timing.clean,
                cents = null,
                timingMs = timing.meanAbsErrorMs,
            )
        )
    }

    ScreenFrame("Strum Trainer", onBack) {
        error?.let {
            // Retry stores the new startInput result, so a successful restart clears the card.
            ErrorCard(it) { error = AudioEngine.startInput() }
            Spacer(Modifier.height(10.dp))
        }
        Text(
            "Strum along with the click. A round is 4 bars after a 4-beat count-in.",
            color = Tokens.muted, fontSize = 14.sp,
        )
        Spacer(Modifier.height(10.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StrumPatterns.ALL.forEach { p ->
                Chip(p.label, selected = p.id == pattern.id, color = Tokens.technique) {
                    // The pattern is locked while a round runs, though the grader already captured
                    // its own copy.
                    if (!running) pattern = p
                }
            }
        }
        Text(pattern.blurb, color = Tokens.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))

        Spacer(Modifier.height(10.dp))
        Card(Modifier.testTag("strum_pattern")) {
            PatternGrid(pattern, progress)
        }

        Spacer(Modifier.height(10.dp))
        Card {
            Text("Speed", color = Tokens.muted, fontSize = 13.sp)
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Either step button builds a fresh ladder, dropping its history and best clean
                // tempo. bpm is then read back from the ladder, not set to the sum, so the screen
                // shows whatever tempo the ladder holds.
                StepButton("−") { if (!running) { ladder = TempoLadder(bpm - 5); bpm = ladder.bpm } }
                Text(
                    "$bpm BPM", color = Tokens.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("strum_bpm"),
                )
                StepButton("+") { if (!running) { ladder = TempoLadder(bpm + 5); bpm = ladder.bpm } }
            }
            // Reflects only the current ladder, so it disappears after a hand tempo change.
            ladder.bestClean?.let {
                Text(
                    "Fastest clean round today: $it BPM", color = Tokens.teal, fontSize = 12.sp,
                    modifier = Modifier.testTag("strum_best"),
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // While running, progress stays null until the runner first reports. The bar label maps
        // beat 15 to bar 15 / 4 + 1 = 4 and caps beat 16 at bar 4.
        val status = when {
            running && progress == null -> "Starting the click…"
            running -> progress!!.let {
                if (it.countingIn) "Count-in: ${it.beat}" else "Bar ${(it.beat / 4 + 1).coerceAtMost(BARS)} of $BARS: strum!"
            }
            else -> "Ready"
        }
        Text(
            status, color = if (running) Tokens.amber else Tokens.muted, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("strum_status"),
        )
        note?.let {
            Text(it, color = Tokens.amber, fontSize = 13.sp, modifier = Modifier.testTag("strum_note"))
        }
        Spacer(Modifier.height(6.dp))
        // The label shows the ladder's next tempo once a result exists. The click only bumps
        // roundId; the effect does the work.
        PrimaryButton(
            when {
                running -> "Running…"
                round == null -> "Start a round"
                else -> "Another round at ${ladder.bpm} BPM"
            },
            Modifier.fillMaxWidth().testTag("strum_start"),
            color = Tokens.technique,
            enabled = !running && error == null,
        ) { roundId++ }

        round?.let { r ->
            Spacer(Modifier.height(12.dp))
            Card(Modifier.testTag("strum_result")) {
                val t = r.result
                Text(
                    if (t.clean) "✓ Clean round" else "Not clean yet",
                    color = if (t.clean) Tokens.teal else Tokens.text,
                    fontSize = 20.sp, fontWeight = FontWeight.Black,
                )
                Text(
                    "Landed ${t.hits} of ${t.total} strums, on average ${t.meanAbsErrorMs} ms from the beat.",
                    color = Tokens.text, fontSize = 14.sp,
                    modifier = Modifier.testTag("strum_numbers"),
                )
                Text(strumAdvice(t), color = Tokens.muted, fontSize = 13.sp, modifier = Modifier.testTag("strum_advice"))
                Spacer(Modifier.height(4.dp))
                // When a round is not clean, a next tempo at or above the played one means the
                // ladder kept the tempo; a lower one means it eased down.
                val nextText = when {
                    t.clean -> "Next round: ${r.next} BPM."
                    r.next >= r.bpm -> "Same tempo again: you'll get it."
                    else -> "Easing down to ${r.next} BPM for the next round."
                }
                Text(nextText, color = Tokens.amber, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Timing is measured about every 10 ms and is an estimate. " +
                        "It corrects for your phone's audio delay (${prefs.latencyMs.toInt()} ms).",
                    color = Tokens.muted, fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * The lit slot is twice the beat within the bar: beat 6 gives (6 % 4) * 2 = 4, lighting slots 4
 * and 5, that is "3" and its "&". Nothing is lit during the count-in.
 */
@Composable
private fun PatternGrid(pattern: StrumPattern, progress: RoundProgress?) {
    // Eight eighth-note slots per bar (1 & 2 & 3 & 4 &); highlight the pair for the current beat.
    val current: Int? = if (progress == null || progress.countingIn) null else (progress.beat % 4) * 2
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        for (slot in 0 until 8) {
            val beat = slot / 2.0
            // Hits are doubles, so each slot's beat (slot 3 is 1.5, the "2 &") is matched within a
            // tolerance. A hit off the eighth-note grid matches no slot and is not drawn.
            val hit = pattern.hits.indexOfFirst { abs(it - beat) < 1e-9 }
            val lit = current != null && (slot == current || slot == current + 1)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (slot % 2 == 0) "${slot / 2 + 1}" else "&", color = Tokens.muted, fontSize = 12.sp)
                Text(
                    when {
                        hit < 0 -> "·"
                        // The arrows are indexed in step with the hits. 'D' draws a down arrow,
                        // and any other character draws up.
                        pattern.arrows[hit] == 'D' -> "↓"
                        else -> "↑"
                    },
                    color = if (hit >= 0) Tokens.text else Tokens.muted,
                    fontSize = 26.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .testTag("slot$slot:${if (hit >= 0) pattern.arrows[hit] else '-'}")
                        .background(
                            if (lit) Tokens.technique.copy(alpha = 0.35f) else Tokens.bg,
                            RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 6.dp),
                )
            }
        }
    }
}

/** Coaching advice from a round's numbers. */
fun strumAdvice(r: TimingResult): String = when {
    // The first matching case wins, so timing tips only appear once enough strums landed and few
    // extras crept in. A round with no expected strums gives an empty string.
    r.total == 0 -> ""
    r.hits == 0 -> "I didn't hear strums on the beat. Check the guitar is close to the phone, and strum a little harder."
    // For example, 10 of 20 strums landed is a rate of 0.5, which asks for a slower tempo.
    r.hitRate < 0.6 -> "Slow down a notch: it's fine to just keep the hand moving and catch the beats you can."
    r.extras > 2 -> "Some extra strums crept in. Keep the hand moving but only touch the strings on the beats of the pattern."
    // The signed mean error is used here, so early and late strums can cancel out. Positive values
    // are read as late.
    r.meanErrorMs > 35 -> "You tend to land a little late. Try to aim just ahead of the click."
    r.meanErrorMs < -35 -> "You tend to land a little early. Let the click arrive first."
    // Reached only when none of the fault cases above applied.
    r.clean -> "Even and steady. Nice."
    else -> "Close. A few strums wandered; another round will tighten it."
}
