/*
 * Runs a boss battle: a lobby where a level is picked, a series of questions each answered by
 * playing the shown note on a guitar, and a result card. A mutable BossBattle holds the progress,
 * and revision is bumped after each change so Compose re-reads it. The audio input stays open for
 * the screen's lifetime. A LaunchedEffect keyed on the current question polls the input until a
 * match or a skip. feedback gates the flow: answer sets it once, next applies it to the battle and
 * clears it, and record writes the outcome once per battle.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.welneria.guitarnoodle.AppRandom
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.engines.BossBattle
import com.welneria.guitarnoodle.engines.Elo
import com.welneria.guitarnoodle.engines.NoteHold
import com.welneria.guitarnoodle.engines.ReadingMode
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.StepButton
import com.welneria.guitarnoodle.ui.theme.Tokens

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BossBattleScreen(prefs: Prefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    val random = remember { AppRandom.create() }
    val a4 = prefs.a4Hz
    TrackSession("boss_battle", Pillar.Knowledge)

    // Which bosses are beaten, shown in the lobby.
    val allSkills by app.db.skills().observeAll().collectAsState(emptyList())
    // Parses the level out of each skill key shaped boss:L<n> and drops keys whose suffix isn't an
    // integer, so boss:L3 yields 3; the list is ascending.
    val cleared = remember(allSkills) { allSkills.filter { it.skill.startsWith("boss:L") }
        .mapNotNull { it.skill.removePrefix("boss:L").toIntOrNull() }.sorted() }

    // The level to offer: the one they've earned stands out, but they choose.
    val recommended = remember(allSkills) {
        // Prefers the fretboard Elo, then the Knowledge pillar Elo, and falls back to Elo.START
        // when neither row exists.
        val k = allSkills.find { it.skill == "knowledge:fretboard" }?.elo
            ?: allSkills.find { it.skill == "pillar:Knowledge" }?.elo ?: Elo.START
        Elo.levelFor(k)
    }
    // -1 means the level hasn't been stepped; any positive choice overrides the recommendation
    // from then on, including after returning to the lobby.
    var chosen by remember { mutableIntStateOf(-1) }
    val level = if (chosen > 0) chosen else recommended

    var battle by remember { mutableStateOf<BossBattle?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<AppError?>(null) }

    // Listening state for the current question.
    var holder by remember { mutableStateOf<NoteHold?>(null) }
    // Start time of listening for the current question, passed to NoteHold with every reading.
    var listenFrom by remember { mutableLongStateOf(0L) }
    // null while waiting, true for a matched note, false for a skip; while set it blocks further
    // answers until next clears it.
    var feedback by remember { mutableStateOf<Boolean?>(null) }
    var heard by remember { mutableStateOf("") }
    // Guards record so one battle is written once; reset when a new battle starts.
    var recorded by remember { mutableStateOf(false) }

    // Opens input with the saved noise floor when the screen enters composition and closes it on
    // leave; a non-null result shows the error card.
    DisposableEffect(Unit) {
        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
        error = AudioEngine.startInput()
        onDispose { AudioEngine.stopInput() }
    }

    fun answer(ok: Boolean) {
        // Only the first answer counts, so a late pitch match can't overwrite a skip or the
        // reverse.
        if (feedback != null) return
        feedback = ok
    }

    // Listen for the current question's note until it's answered.
    val current = battle?.let {
        // Reading revision ties this value to the counter, so after next the new question restarts
        // the listening effect.
        @Suppress("UNUSED_EXPRESSION") revision
        it.current
    }
    // Cancelled when the question object changes or the screen leaves, so each loop serves one
    // question.
    LaunchedEffect(current) {
        val b = battle ?: return@LaunchedEffect
        val q = b.current ?: return@LaunchedEffect
        if (b.decided) return@LaunchedEffect
        // A new NoteHold per question keeps hold progress from carrying over.
        holder = NoteHold(q.targetMidi, a4)
        listenFrom = AppClock.now()
        while (feedback == null) {
            val r = AudioEngine.read()
            val at = AppClock.now()
            // Silence is passed as 0.0 Hz so the holder still sees it with its timestamp; a true
            // return counts as correct and ends the loop.
            if (holder?.onReading(if (r.hasPitch) r.hz else 0.0, at, listenFrom) == true) {
                answer(true)
                break
            }
            // Shows the nearest note with its signed cent offset, e.g. a note named A read 12
            // cents sharp prints "A (+12¢)"; silence clears it.
            heard = if (r.hasPitch) {
                val n = Notes.nearest(r.hz, a4)
                "%s (%+.0f¢)".format(n.name, n.cents)
            } else ""
            // Roughly 30 reads a second; the while check also ends the loop once a skip sets
            // feedback.
            delay(33)
        }
    }

    /** Record the outcome exactly once. */
    fun record(b: BossBattle) {
        if (recorded) return
        recorded = true
        scope.launch {
            val cleared = b.cleared
            // Stores score 1.0 and adds this clear to earlier ones, so a second clear of a level
            // leaves answered at 2.
            if (cleared) {
                // A clear is stored as a mastered skill for this boss level.
                val skill = "boss:L${b.level}"
                val prior = app.db.skills().get(skill)
                app.db.skills().upsert(
                    SkillEntity("boss:L${b.level}", 1.0, (prior?.answered ?: 0) + 1),
                )
            }
            // Every ended battle, won or lost, adds one attempt row keyed by the boss level.
            app.db.attempts().insert(
                AttemptEntity(
                    0L,
                    "boss_battle",
                    "boss:L${b.level}",
                    AppClock.now(),
                    cleared,
                    null,
                    null,
                ),
            )
        }
    }

    fun next(b: BossBattle) {
        // Does nothing until the current question has an answer.
        val f = feedback ?: return
        b.answer(f)
        feedback = null
        heard = ""
        // The bump after b.answer shows the next question or the result; an ended battle is handed
        // to record here.
        revision += 1
        if (b.decided || b.finished) record(b)
    }

    ScreenFrame("Boss Battle", onBack) {
        error?.let {
            // Retrying reopens the input and replaces the error with the new result.
            ErrorCard(it) { error = AudioEngine.startInput() }
            Spacer(Modifier.height(10.dp))
        }

        // Read so this frame recomposes after each battle mutation.
        @Suppress("UNUSED_EXPRESSION") revision
        val b = battle
        if (b == null) {
            // ---- Lobby ----
            Card(Modifier.testTag("boss_lobby")) {
                Text("Prove a level", color = Tokens.amber, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(
                    "Six notes, found from the staff and from tab, no hints. Five right clears it.",
                    color = Tokens.muted, fontSize = 14.sp,
                )
                Spacer(Modifier.height(10.dp))

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Steps from the level on screen, clamped to 1 through 10; the first press
                    // fixes chosen and detaches it from the recommendation.
                    StepButton("−") { chosen = (level - 1).coerceAtLeast(1) }
                    Text("Level $level", modifier = Modifier.testTag("boss_level"),
                        color = Tokens.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    StepButton("+") { chosen = (level + 1).coerceAtMost(10) }
                }
                Text(
                    if (level == recommended) "This is your level."
                    else "Your level is $recommended.",
                    color = Tokens.muted, fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            PrimaryButton("⚔ Start the battle", Modifier.fillMaxWidth().testTag("boss_start"),
                color = Tokens.amber, enabled = error == null) {
                // A new battle resets the record guard and leftover feedback before the first
                // question appears.
                battle = BossBattle(level, random)
                recorded = false
                feedback = null
                revision += 1
            }

            Spacer(Modifier.height(12.dp))
            val clearedText = if (cleared.isEmpty()) "No bosses cleared yet."
                else "Cleared: " + cleared.joinToString(", ") { "level $it" }
            Text(clearedText, modifier = Modifier.testTag("boss_cleared"),
                color = if (cleared.isEmpty()) Tokens.muted else Tokens.teal, fontSize = 14.sp)
            Text(
                "Levels stay open while we test; passing is recorded for when progression switches on.",
                color = Tokens.muted, fontSize = 11.sp,
            )
            return@ScreenFrame
        }

        // Either flag ends the fight and shows the result; next has already recorded it.
        if (b.decided || b.finished) {
            // ---- Result, win or lose ----
            val won = b.cleared
            Card(Modifier.testTag("boss_result")) {
                Text(
                    if (won) "🏆 Level ${b.level} cleared!" else "Not this time",
                    color = if (won) Tokens.teal else Tokens.text,
                    fontSize = 24.sp, fontWeight = FontWeight.Black,
                )
                // index counts the questions already taken, since the fight shows index + 1 as the
                // current one.
                Text("${b.correct} of ${b.index} right.", color = Tokens.text, fontSize = 15.sp,
                    modifier = Modifier.testTag("boss_score"))
                Text(
                    if (won) "Recorded. On to level ${(b.level + 1).coerceAtMost(10)} when you're ready."
                    else "Warm up in Sight-Reading or the Mistake Gym, then try again. There's no penalty.",
                    color = Tokens.muted, fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            PrimaryButton("Back to the lobby", Modifier.fillMaxWidth().testTag("boss_lobby_btn"),
                color = Tokens.card) {
                // chosen is kept, so the lobby reopens on the last picked level.
                battle = null
                feedback = null
            }
            return@ScreenFrame
        }

        // ---- The fight ----
        val q = b.current!!
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Question ${b.index + 1} of ${b.count}", modifier = Modifier.testTag("boss_progress"),
                color = Tokens.knowledge, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${b.correct} right", color = Tokens.muted, fontSize = 13.sp)
        }

        Spacer(Modifier.height(10.dp))
        // The tag carries the mode and target note so tests can find the expected answer.
        Card(Modifier.testTag("boss_q:${q.mode.name}:${q.targetMidi}")) {
            Text(q.prompt, color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(10.dp))
            if (q.mode == ReadingMode.STAFF) StaffView(q.staff) else TabStrip(q.string, q.fret)
        }

        Spacer(Modifier.height(10.dp))
        Card {
            val f = feedback
            val message = when (f) {
                true -> "✓ ${q.soundingName}"
                // A miss reveals the note and where to play it.
                false -> "It was ${q.soundingName}: string ${q.string}, fret ${q.fret}"
                null -> "Play it on your guitar…"
            }
            Text(message, modifier = Modifier.testTag("boss_feedback"),
                color = if (f == true) Tokens.teal else Tokens.text,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (f == null && heard.isNotEmpty()) Text("Hearing: $heard", color = Tokens.muted, fontSize = 14.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Before an answer the only action is skipping, which marks a miss through answer(false)
        // and stops the listening loop.
        if (feedback == null) {
            PrimaryButton("Skip (counts as a miss)", Modifier.fillMaxWidth().testTag("boss_skip"),
                color = Tokens.card) { answer(false) }
        } else {
            // Predicts, from counts before b.answer runs, whether next ends the battle, to label
            // the button. With count 6 and passMark 5: a right answer at 4 correct reaches 5; a
            // miss at 1 wrong leaves 6 − 2 = 4 possible, below 5; at index 5 the last question is
            // done.
            val willDecide = (feedback == true && b.correct + 1 >= b.passMark) ||
                (feedback == false && b.count - (b.wrong + 1) < b.passMark) ||
                (b.index + 1 >= b.count)
            PrimaryButton(if (willDecide) "See the result" else "Next",
                Modifier.fillMaxWidth().testTag("boss_next"), color = Tokens.amber) {
                next(b)
            }
        }
    }
}
