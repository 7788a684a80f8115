/*
 * Runs a placement quiz in three phases: an intro card until Start is pressed, a question loop,
 * and a results summary. A PlacementSession built from the content's placement items picks each
 * next item and records answers, and the screen looks up the full item by id to show its question,
 * options and optional sound. Answer counts per pillar live in a remembered plain map, which does
 * not recompose on its own, so a tick counter is bumped with every answer. When the session
 * returns no next item, the results phase shows levels and ratings, and the ratings are saved as
 * one row per pillar.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.engines.Elo
import com.welneria.guitarnoodle.engines.PlacementItemSpec
import com.welneria.guitarnoodle.engines.PlacementSession
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.color
import com.welneria.guitarnoodle.ui.theme.Tokens

import kotlinx.coroutines.launch

/**
 * Fixed denominator for the progress bar and the "of N" label, independent of the session's item
 * count; after 6 answers the bar shows 6 / 12 = 0.5.
 */
private const val TOTAL_QUESTIONS = 12

@Composable
fun PlacementScreen(prefs: Prefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as GuitarNoodleApp
    val content = ContentRepo.get(ctx)
    // Stops any reference tone when the screen leaves composition, so a question's sound does not
    // keep playing after going back.
    DisposableEffect(Unit) { onDispose { ReferenceTone.stop() } }

    ScreenFrame("Skill check", onBack) {
        // With no content, only the error card shows and nothing below runs.
        if (content == null) { ErrorCard(contentError); return@ScreenFrame }
        // Lets a spec returned by the session be turned back into its full item by id; with
        // duplicate ids, associateBy keeps the last item.
        val items = remember { content.placement.items.associateBy { it.id } }
        // Held by remember, so one session carries the answers across recompositions for as long
        // as this composable stays in composition.
        val session = remember {
            PlacementSession(content.placement.items.map {
                // The item's pillar string must equal a Pillar entry name, or valueOf throws.
                PlacementItemSpec(it.id, Pillar.valueOf(it.pillar), Elo.difficultyForLevel(it.level))
            })
        }
        // A plain map, not snapshot state, so writing to it does not recompose; the tick counter
        // below covers that.
        val perPillar = remember { mutableMapOf<Pillar, Int>() }
        var started by remember { mutableStateOf(false) }
        var currentSpec by remember { mutableStateOf<PlacementItemSpec?>(null) }
        // -1 means the current question is unanswered, and 0 or more is the index of the chosen
        // option.
        var selected by remember { mutableIntStateOf(-1) }
        var finished by remember { mutableStateOf(false) }
        var tick by remember { mutableIntStateOf(0) }

        if (!started) {
            Card {
                Text(text = "Where are you now?", color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = "12 quick questions, about 3 minutes. The ear questions play sounds, so turn the volume up. Guessing is fine. It's an estimate and nothing is locked either way.", color = Tokens.muted, fontSize = 14.sp)
            }
            Spacer(Modifier.height(10.dp))
            Card {
                Text(
                    "Estimate your starting level in pitch, rhythm, ear, guitar fluency, and harmony. " +
                        "At any time while we are testing, all lessons stay open on the path, so you can begin " +
                        "anywhere. This check only fills in your estimated levels for later use.",
                    color = Tokens.muted, fontSize = 15.sp
                )
            }
            Spacer(Modifier.height(14.dp))
            PrimaryButton("Start", Modifier.fillMaxWidth()) {
                // If the session has no first item, currentSpec stays null and the null check
                // further down switches to the results phase.
                started = true; currentSpec = session.next()
            }
            return@ScreenFrame
        }

        if (finished) {
            val levels = session.levels()
            Text("Your estimated starting levels", color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Pillar.entries.forEach { pillar ->
                Card {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text(pillar.label, color = pillar.color(), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // getValue throws when a pillar is missing, so session.levels() must hold
                        // every Pillar entry.
                        Text("Level ${levels.getValue(pillar)}", color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    // %.0f rounds the rating to a whole number, so 1234.6 shows as 1235; a pillar
                    // with no answers shows "from 0 questions".
                    Text("from ${perPillar[pillar] ?: 0} questions, rating %.0f".format(session.rating(pillar)),
                        color = Tokens.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
            }
            Text(
                "This is an estimate. While we test, every lesson stays open, so start wherever you like. " +
                    "Later, these levels will pick where each lane begins.",
                color = Tokens.muted, fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Done", Modifier.fillMaxWidth(), Tokens.teal) { onBack() }
            return@ScreenFrame
        }

        val spec = currentSpec
        // Setting finished inside LaunchedEffect, rather than directly during composition, avoids
        // writing state while this pass is still composing.
        if (spec == null) { LaunchedEffect(Unit) { finished = true }; return@ScreenFrame }
        val item = items.getValue(spec.id)
        // Read so that each answer recomposes this screen.
        tick
        val pillar = Pillar.valueOf(item.pillar)

        // Auto-play the reference whenever a new question appears.
        LaunchedEffect(item.id) {
            item.play?.let { play -> ReferenceTone.playMidis(play.midis, play.mode == "harmonic") }
        }

        LinearProgressIndicator(
            progress = { session.answeredCount / TOTAL_QUESTIONS.toFloat() },
            modifier = Modifier.fillMaxWidth(), color = Tokens.teal, trackColor = Tokens.card
        )
        Spacer(Modifier.height(4.dp))
        // Before an answer, the current question is not yet counted, so with 3 answered it reads
        // "Question 4". After an answer, answeredCount already includes it and adding 0 keeps
        // "Question 4".
        Text(
            "Question ${session.answeredCount + if (selected >= 0) 0 else 1} of $TOTAL_QUESTIONS · ${pillar.label}",
            color = Tokens.muted, fontSize = 12.sp
        )
        Spacer(Modifier.height(10.dp))

        Card(Modifier.testTag("placement-q:${item.id}")) {
            Text(item.q, color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            item.play?.let { play ->
                Spacer(Modifier.height(10.dp))
                PrimaryButton("▶  Listen again", Modifier.fillMaxWidth(), Tokens.ear) {
                    ReferenceTone.playMidis(play.midis, play.mode == "harmonic")
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        item.options.forEachIndexed { idx, opt ->
            val c = when {
                selected < 0 -> Tokens.card
                idx == item.answer -> Tokens.teal
                idx == selected -> Tokens.coral
                else -> Tokens.card
            }
            Column(Modifier.fillMaxWidth()) {
                // Enabled only while selected < 0, so each question takes one answer, and
                // session.answer and the pillar count run once per question.
                PrimaryButton(opt, Modifier.fillMaxWidth(), if (c == Tokens.card) Tokens.knowledge else c, enabled = selected < 0) {
                    selected = idx
                    session.answer(spec, idx == item.answer)
                    // The count recorded here feeds both the "from N questions" text and the saved
                    // row for that pillar.
                    perPillar[pillar] = (perPillar[pillar] ?: 0) + 1
                    tick++
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        if (selected >= 0) {
            val ok = selected == item.answer
            Text(
                if (ok) "Correct ✓" else "Not quite. The answer was: ${item.options[item.answer]}",
                color = if (ok) Tokens.teal else Tokens.coral, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Next", Modifier.fillMaxWidth()) {
                // Reset first so the next question starts unanswered, with options enabled and the
                // label counting it again.
                selected = -1
                val next = session.next()
                // A null result from next() means the session has no more items, which ends the
                // quiz.
                if (next == null) {
                    finished = true
                    // Writes one row per pillar, keyed "pillar:<name>", including pillars that got
                    // no questions (count 0). It runs in the app's scope, so leaving the screen at
                    // once (Done, a rotation) doesn't cancel it half-written.
                    app.appScope.launch {
                        // Reads the session's ratings and the counts as they are when the
                        // coroutine runs; no further answers can arrive once finished is true.
                        Pillar.entries.forEach { p ->
                            app.db.skills().upsert(
                                SkillEntity("pillar:${p.name}", session.rating(p), perPillar[p] ?: 0)
                            )
                        }
                    }
                } else currentSpec = next
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
