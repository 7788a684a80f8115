/*
 * A fretboard drill screen that names a note on one string, listens to the microphone until the
 * player plays it, and keeps an Elo-style rating in the database. On start, one effect loads the
 * saved rating and sets loaded, which makes next() build the first question. A second effect,
 * keyed on the question, polls AudioEngine.read about every 33 ms and feeds each reading to that
 * question's NoteHold until it reports a hit or the answer is locked. finish() locks the answer
 * once, updates the session counters and rating, and writes a skill row and an attempt row. A
 * hint, either pressed or turned on by time, shows the fret and makes a correct answer unscored.
 */
package com.welneria.guitarnoodle.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.welneria.guitarnoodle.AppRandom
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.engines.Elo
import com.welneria.guitarnoodle.engines.FretFinder
import com.welneria.guitarnoodle.engines.FretQuestion
import com.welneria.guitarnoodle.engines.NoteHold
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

/**
 * Once this many milliseconds pass after a question appears, the polling loop turns the hint on,
 * which shows the fret and stops a later correct answer from being scored.
 */
private const val AUTO_HINT_MS = 20_000L
/**
 * Key of the skill row that is read when the screen loads and upserted after every answer.
 */
private const val SKILL_KEY = "knowledge:fretboard"

@Composable
fun FretboardFinderScreen(prefs: Prefs, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    // remember keeps the same generator across recompositions, so each next() call draws from one
    // instance.
    val random = remember { AppRandom.create() }
    val a4 = prefs.a4Hz

    TrackSession("fretboard_finder", Pillar.Knowledge)

    // elo and answered start at defaults and are overwritten from the database by the loading
    // effect below.
    var elo by remember { mutableStateOf(Elo.START) }
    var answered by remember { mutableIntStateOf(0) }
    var loaded by remember { mutableStateOf(false) }

    var question by remember { mutableStateOf<FretQuestion?>(null) }
    var lockedCorrect by remember { mutableStateOf<Boolean?>(null) }
    var hintUsed by remember { mutableStateOf(false) }
    // questionShownMs is the start point for attempt timing and the auto-hint. listenAfterMs goes
    // to NoteHold.onReading, and "…" is shown while the clock is before it.
    var questionShownMs by remember { mutableLongStateOf(0L) }
    var listenAfterMs by remember { mutableLongStateOf(0L) }
    var hold by remember { mutableStateOf<NoteHold?>(null) }
    var heardNow by remember { mutableStateOf("") }
    var sessionCorrect by remember { mutableIntStateOf(0) }
    var sessionTotal by remember { mutableIntStateOf(0) }
    var streak by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<AppError?>(null) }

    // Chooses the level from the current rating, then resets all per-question state. Assigning
    // question restarts the polling effect, and a fresh NoteHold keeps readings from the last
    // question from counting.
    fun next() {
        val level = Elo.levelFor(elo)
        question = FretFinder.question(level, random, question)
        lockedCorrect = null
        hintUsed = false
        heardNow = ""
        questionShownMs = AppClock.now()
        listenAfterMs = questionShownMs
        hold = NoteHold(question!!.targetMidi, a4)
    }

    // The lockedCorrect guard lets only the first caller, either a hit from the polling loop or
    // Skip, record the answer. Skip passes false, so it counts as a miss and clears the streak.
    fun finish(q: FretQuestion, correct: Boolean) {
        if (lockedCorrect != null) return
        // A correct answer after a hint is not scored. It still shows as correct, but the streak
        // resets.
        val scored = correct && !hintUsed
        lockedCorrect = correct
        sessionTotal++
        if (scored) {
            sessionCorrect++
            streak++
        } else streak = 0
        // Elo.update receives scored, not correct, so a hinted answer reaches the rating the same
        // way a skip does.
        val newRating = Elo.update(elo, Elo.difficultyForLevel(q.level), scored)
        elo = newRating
        answered++
        val timeMs = (AppClock.now() - questionShownMs).toInt()
        // The writes run in the screen's coroutine scope, so the UI never waits on the database.
        scope.launch {
            app.db.skills().upsert(SkillEntity(SKILL_KEY, newRating, answered))
            app.db.attempts().insert(
                AttemptEntity(
                    moduleId = "fretboard_finder",
                    itemRef = "s${q.string}:${q.noteName}:f${q.fret}:L${q.level}",
                    ts = AppClock.now(),
                    ok = scored,
                    cents = hold?.lastCents,
                    timingMs = timeMs
                )
            )
        }
    }

    LaunchedEffect(Unit) {
        // The rating falls back from this skill's row to the "pillar:Knowledge" row and then to
        // Elo.START. The answered count falls back to 0.
        val skill = app.db.skills().get(SKILL_KEY)
        elo = skill?.elo ?: app.db.skills().get("pillar:Knowledge")?.elo ?: Elo.START
        answered = skill?.answered ?: 0
        loaded = true
    }
    // This runs once with loaded false and does nothing, then runs again when loading finishes.
    // The null check stops it from replacing a question that already exists.
    LaunchedEffect(loaded) { if (loaded && question == null) next() }

    DisposableEffect(Unit) {
        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
        // startInput's result is shown as an ErrorCard when it is not null. Input and the reference
        // tone are stopped when the screen leaves composition.
        error = AudioEngine.startInput()
        onDispose {
            AudioEngine.stopInput()
            ReferenceTone.stop()
        }
    }

    // Each new question cancels the previous loop. The loop ends on a hit, or on the next pass
    // after Skip locks the answer.
    LaunchedEffect(question) {
        val q = question ?: return@LaunchedEffect
        while (lockedCorrect == null) {
            val r = AudioEngine.read()
            val now = AppClock.now()
            val h = hold
            if (h != null) {
                // Readings with no pitch are passed as 0.0 Hz, so NoteHold still receives a value
                // on every tick.
                val hit = h.onReading(if (r.hasPitch) r.hz else 0.0, now, listenAfterMs)
                if (hit) {
                    finish(q, correct = true)
                    break
                } else {
                    // This shows the nearest note with its cent offset, for example "A (+12¢)". It
                    // is blank when no pitch is heard.
                    heardNow = if (now < listenAfterMs) "…"
                    else if (r.hasPitch) Notes.nearest(r.hz, a4).let { "${it.name} (${"%+.0f".format(it.cents)}¢)" }
                    else ""
                }
            }
            // The hint turns on once the question has been shown for more than AUTO_HINT_MS,
            // whether or not anything was heard.
            if (!hintUsed && now - questionShownMs > AUTO_HINT_MS) hintUsed = true
            // This sets roughly 30 polls per second.
            delay(33)
        }
    }

    ScreenFrame("Fretboard Finder", onBack) {
        error?.let { ErrorCard(it); Spacer(Modifier.height(10.dp)) }
        val q = question
        if (q == null) {
            Text("Loading…", color = Tokens.muted)
            return@ScreenFrame
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Level ${q.level}", color = Tokens.knowledge, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "$sessionCorrect/$sessionTotal right" + if (streak >= 3) " · 🔥 $streak" else "",
                color = Tokens.muted,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(10.dp))

        // The test tag carries the target MIDI number so tests can tell which note is expected.
        Card(Modifier.testTag("fret-target:${q.targetMidi}")) {
            Text(q.prompt, color = Tokens.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(10.dp))
            // The fret is hidden until a hint is used or the answer is locked.
            StringStrip(activeString = q.string, fret = if (hintUsed || lockedCorrect != null) q.fret else null)
        }

        Spacer(Modifier.height(10.dp))
        Card {
            val lc = lockedCorrect
            Text(
                when {
                    lc == true && !hintUsed -> "✓ Yes! ${q.noteName}, fret ${q.fret}"
                    lc == true -> "Played it. Fret ${q.fret} (with a hint)"
                    lc == false -> "It's fret ${q.fret}"
                    else -> "Play it on your guitar…"
                },
                color = if (lc == true) Tokens.teal else Tokens.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            if (lc == null && heardNow.isNotEmpty()) Text("Hearing: $heardNow", color = Tokens.muted, fontSize = 14.sp)
            if (lc == null && hintUsed) Text("Hint: it's at fret ${q.fret}", color = Tokens.amber, fontSize = 14.sp)
        }

        Spacer(Modifier.height(10.dp))
        // The answer buttons stay until the answer locks, and then only Next note remains.
        if (lockedCorrect == null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton("🔊 Hear it", color = Tokens.ear, modifier = Modifier.weight(1f)) {
                    ReferenceTone.play(Notes.midiToHz(q.targetMidi, a4))
                    // Listening is pushed 2450 ms ahead, so readings taken while the reference
                    // tone may still be audible do not count.
                    listenAfterMs = AppClock.now() + 2000 + 450
                }
                PrimaryButton("💡 Hint", color = Tokens.amber, modifier = Modifier.weight(1f)) { hintUsed = true }
            }
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Skip, show me", color = Tokens.card, modifier = Modifier.fillMaxWidth()) { finish(q, correct = false) }
        } else {
            PrimaryButton("Next note", modifier = Modifier.fillMaxWidth()) { next() }
        }

        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun StringStrip(activeString: Int, fret: Int?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (s in 6 downTo 1) {
            val active = s == activeString
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    s.toString(),
                    color = if (active) Tokens.amber else Tokens.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(18.dp)
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(((7 - s) / 2 + 1).dp)
                        .background(if (active) Tokens.amber else Tokens.muted.copy(alpha = 0.5f), RoundedCornerShape(2.dp))
                )
                if (active && fret != null) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(26.dp).background(Tokens.amber, CircleShape), contentAlignment = Alignment.Center) {
                        Text(fret.toString(), color = Tokens.bg, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    }
                } else {
                    // 34 dp equals the 8 dp gap plus the 26 dp fret badge, so every string line
                    // ends at the same x position.
                    Spacer(Modifier.width(34.dp))
                }
            }
        }
    }
}
