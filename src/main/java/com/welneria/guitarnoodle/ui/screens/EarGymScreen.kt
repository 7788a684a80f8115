/*
 * Runs the ear-training exercises: a list of skills with levels taken from stored ratings, and an
 * exercise screen that asks questions, plays a reference sound, takes the answer by tap or from
 * the guitar through the mic, and stores the updated rating. EarGymScreen shows EarExercise while
 * a skill is active and returns to the list when that exercise calls onBack. Inside EarExercise,
 * loading the rating sets ratingLoaded, which triggers the first question. newQuestion resets the
 * answer state and opens the listening window, and either a tap or the mic polling loop ends in
 * conclude, which records the answer once and saves it on a coroutine. Mic input and the reference
 * tone are stopped when the exercise leaves composition.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppRandom
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.EarGym
import com.welneria.guitarnoodle.engines.EarQuestion
import com.welneria.guitarnoodle.engines.EarSkill
import com.welneria.guitarnoodle.engines.Elo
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

/** A gap after a reference note plays before those samples count: keeps our own sound
 *  out of the mic reading. */
private const val SETTLE_MS = 450L

/**
 * Ear Gym: list of exercises (each with its own adaptive rating), then the exercise
 * screen. Both modes share the same rhythm: hear reference -> answer -> instant reveal
 * -> Next. The Elo rating recomputes the difficulty after every answer.
 */
@Composable
fun EarGymScreen(prefs: Prefs, onBack: () -> Unit) {
    // The cast throws if the application object is not a GuitarNoodleApp.
    val app = androidx.compose.ui.platform.LocalContext.current
        .applicationContext as com.welneria.guitarnoodle.GuitarNoodleApp
    // Until the first database emission the list is empty, so every skill briefly shows the level
    // for Elo.START.
    val skillRows by app.db.skills().observeAll().collectAsState(initial = emptyList())
    var active by remember { mutableStateOf<EarSkill?>(null) }

    // Copying the delegated state into a local allows the non-null smart cast. Returning early
    // replaces the whole list with the exercise until its onBack clears active.
    val current = active
    if (current != null) {
        EarExercise(skill = current, prefs = prefs, onBack = { active = null })
        return
    }

    ScreenFrame("Ear Gym", onBack) {
        Text(
            "Your ear gets better with short, regular practice. The difficulty adapts to " +
                "you: get them right and the level goes up. Everything is open while we test.",
            color = Tokens.muted, fontSize = 14.sp
        )
        Spacer(Modifier.height(14.dp))
        // A skill with no row of its own shows the level from the "pillar:Ear" row, or from
        // Elo.START if that row is missing too; the exercise uses the same fallback when it loads
        // its rating.
        val pillarElo = skillRows.firstOrNull { it.skill == "pillar:Ear" }?.elo ?: Elo.START
        EarSkill.entries.forEach { skill ->
            val row = skillRows.firstOrNull { it.skill == skill.key }
            val level = Elo.levelFor(row?.elo ?: pillarElo)
            Card(Modifier.clickable { active = skill }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    Text(skill.label, color = Tokens.text, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold)
                    Text("Level $level", color = Tokens.ear, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold)
                }
                Text(skill.blurb, color = Tokens.muted, fontSize = 13.sp)
                // The answered count appears only for skills that already have a stored row.
                Text(
                    (if (skill.mic) "🎸 You play it on your guitar" else "👆 You tap the answer") +
                        (row?.let { " · ${it.answered} answered" } ?: ""),
                    color = Tokens.muted, fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(10.dp))
        }
        Text(
            "For the guitar exercises, use headphones if you can: it keeps the app's " +
                "sound out of the mic.",
            color = Tokens.muted, fontSize = 12.sp
        )
    }
}

@Composable
private fun EarExercise(skill: EarSkill, prefs: Prefs, onBack: () -> Unit) {
    val app = androidx.compose.ui.platform.LocalContext.current
        .applicationContext as com.welneria.guitarnoodle.GuitarNoodleApp
    val scope = rememberCoroutineScope()
    // remember keeps one random source across recompositions instead of creating a new one on each
    // pass.
    val rng = remember { AppRandom.create() }
    val a4 = prefs.a4Hz
    // Counts the time spent here as Ear practice.
    TrackSession("ear_gym", Pillar.Ear)
    BackHandler { onBack() }

    // The rating holds Elo.START until the stored value arrives. ratingLoaded holds back the first
    // question so it is not generated from that default level.
    var ratingState by remember { mutableStateOf(Elo.START) }
    var ratingLoaded by remember { mutableStateOf(false) }

    var question by remember { mutableStateOf<EarQuestion?>(null) }
    // -1 means nothing has been picked; the value only decides which wrong option is coloured
    // coral.
    var tapped by remember { mutableIntStateOf(-1) }        // answer index picked
    var result by remember { mutableStateOf<Boolean?>(null) }

    // --- mic challenge state ---
    var matchTracker by remember { mutableStateOf<NoteHold?>(null) }
    // An empty string hides the "Hearing" line, and "…" is shown while the listening window has
    // not opened yet.
    var heardName by remember { mutableStateOf("") }
    // Passed to NoteHold.onReading with each reading and compared with the clock to show "Listen
    // first…".
    var listenFromMs by remember { mutableLongStateOf(0L) }
    var solveShownAt by remember { mutableLongStateOf(0L) }
    var micError by remember { mutableStateOf<AppError?>(null) }

    // --- session stats ---
    var answered by remember { mutableIntStateOf(0) }
    var correct by remember { mutableIntStateOf(0) }
    var streak by remember { mutableIntStateOf(0) }
    // answered is loaded from and saved to the skill row, while sessionTotal and the other session
    // counters start at zero each time the exercise opens.
    var sessionTotal by remember { mutableIntStateOf(0) }   // questions answered this session

    // Load this skill's stored rating + counter once.
    LaunchedEffect(skill) {
        val dao = app.db.skills()
        val row = dao.get(skill.key)
        // Uses the same fallback as the list: the skill's own row, then the pillar row, then
        // Elo.START.
        ratingState = row?.elo ?: (dao.get("pillar:Ear")?.elo ?: Elo.START)
        answered = row?.answered ?: 0
        ratingLoaded = true
    }

    // The question's level comes from the current rating, so each answer already shapes the next
    // question. Example: if the sound lasts 1200 ms, listening opens 1200 + 450 = 1650 ms after
    // the question is shown.
    fun newQuestion() {
        val q = EarGym.question(skill, Elo.levelFor(ratingState), rng)
        question = q; tapped = -1; result = null; heardName = ""
        val dur = ReferenceTone.playSound(q.sound, a4)
        solveShownAt = AppClock.now()
        listenFromMs = solveShownAt + dur + SETTLE_MS
        val midi = q.targetMidi
        // Only questions with a target note get a tracker, so tap questions log null cents in
        // conclude.
        matchTracker = if (midi != null) NoteHold(midi, a4) else null
    }

    // First question once the rating has loaded.
    LaunchedEffect(ratingLoaded) { if (ratingLoaded && question == null) newQuestion() }

    // Mic exercises keep the input open while this exercise is shown.
    DisposableEffect(skill) {
        // The noise floor is set before input starts. A non-null result from startInput is kept in
        // micError and shown as an ErrorCard.
        if (skill.mic) {
            AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
            micError = AudioEngine.startInput()
        }
        // Stops input on leaving even for tap skills, which never started it, and silences the
        // reference tone so neither outlives the exercise.
        onDispose {
            AudioEngine.stopInput()
            ReferenceTone.stop()
        }
    }

    // The early return makes conclude run once per question, so a double tap or a mic match after
    // giving up is not counted again.
    fun conclude(q: EarQuestion, ok: Boolean) {
        if (result != null) return
        result = ok
        sessionTotal++
        if (ok) { correct++; streak++ } else { streak = 0 }
        // The opponent difficulty comes from the question's own level, not from the rating it was
        // generated with.
        val newRating = Elo.update(ratingState, Elo.difficultyForLevel(q.level), ok)
        ratingState = newRating
        answered++
        val timeMs = (AppClock.now() - solveShownAt).toInt()
        // Saving runs on the screen's coroutine scope, so the UI updates at once and the database
        // writes follow.
        scope.launch {
            // The skill row keeps the new rating; every answer is also logged as an attempt.
            app.db.skills().upsert(SkillEntity(skill.key, newRating, answered))
            // The attempt key joins the skill key, the level and the answer. For example, a
            // level-3 mic question aimed at MIDI 64 ends in ":L3:64", while a tap question ends
            // with the text of the correct option.
            val attemptSkill = "${skill.key}:L${q.level}:" +
                (if (q.options.isNotEmpty()) q.options[q.answerIndex] else q.targetMidi)
            app.db.attempts().insert(
                AttemptEntity(0L, "ear_gym", attemptSkill, AppClock.now(), ok,
                    matchTracker?.lastCents, timeMs))
        }
    }

    // --- mic exercises: poll the pitch until the target note has been held long enough. ---
    LaunchedEffect(question) {
        // The effect is keyed on question, so each new question cancels the previous loop and
        // starts a fresh one. A null question or a tap skill exits at once.
        val q = question ?: return@LaunchedEffect
        if (!skill.mic) return@LaunchedEffect
        // result is checked on each pass, so giving up also ends the loop.
        while (result == null) {
            val r = AudioEngine.read()
            val t = AppClock.now()
            val nh = matchTracker
            if (nh != null) {
                // Readings without pitch are passed as 0.0 Hz so the tracker still gets them
                // instead of having them skipped.
                if (nh.onReading(if (r.hasPitch) r.hz else 0.0, t, listenFromMs)) {
                    conclude(q, true)
                    break
                }
                // The readout is only updated when a tracker exists, showing "…" before the
                // listening window opens.
                heardName = when {
                    t < listenFromMs -> "…"
                    r.hasPitch -> {
                        // %+.0f prints the cents offset rounded and always signed, for example +12
                        // or -7.
                        val m = Notes.nearest(r.hz, a4)
                        "%s (%+.0f¢)".format(m.name, m.cents)
                    }
                    else -> ""
                }
            }
            // A 33 ms pause gives about 30 readings a second, and as a suspension point it lets
            // cancellation stop the loop.
            delay(33)
        }
    }

    ScreenFrame(skill.label, onBack) {
        val err = micError
        if (err != null) {
            ErrorCard(err)
            Spacer(Modifier.height(10.dp))
        }
        val q = question
        // question stays null until the rating has loaded and the first question is built.
        if (q == null) { Text("Loading…", color = Tokens.muted); return@ScreenFrame }

        // Level + progress banner
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("Level ${q.level}", color = Tokens.ear, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
            // The streak note appears only at three or more correct answers in a row.
            Text("$correct/$sessionTotal right" +
                    (if (streak >= 3) " · 🔥 $streak in a row" else ""),
                color = Tokens.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))

        // What is it? prompt + reference playback
        val targetKey = if (q.targetMidi != null) "ear-target:${q.targetMidi}"
            else "ear-answer:${q.answerIndex}"
        // The test tag exposes the right answer: the target MIDI number for mic questions, or the
        // answer index for tap questions.
        Card(Modifier.testTag(targetKey)) {
            Text(q.prompt, color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            PrimaryButton("🔊  Hear it again", Modifier.fillMaxWidth(), Tokens.ear) {
                // A replay moves the listening window past the new sound, so the app's own tone is
                // not taken for the player's note.
                val dur = ReferenceTone.playSound(q.sound, a4)
                listenFromMs = AppClock.now() + dur + SETTLE_MS
            }
        }
        Spacer(Modifier.height(10.dp))

        if (skill.mic) {
            // The mic challenge: play it on the guitar.
            Card {
                val solved = result == true
                Text(
                    when {
                        solved -> "✓ Got it"
                        result == false -> "Not this time"
                        // This clock check only runs when the screen recomposes, for example when
                        // the polling loop changes heardName.
                        AppClock.now() < listenFromMs -> "Listen first…"
                        else -> "Now play it on your guitar"
                    },
                    color = if (solved) Tokens.teal else Tokens.text,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                if (result == null && heardName.isNotEmpty()) {
                    Text("Hearing: $heardName", color = Tokens.muted, fontSize = 14.sp)
                }
                if (result != null) {
                    Text(q.reveal, color = Tokens.muted, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            if (result == null) {
                // Giving up counts as a wrong answer and lowers the rating through conclude, and
                // the mic loop stops on its next pass.
                PrimaryButton("I give up, show me", Modifier.fillMaxWidth(), Tokens.card) {
                    conclude(q, false)
                }
            }
        } else {
            // Reveal-first choices: correct teal, wrong coral.
            q.options.forEachIndexed { i, opt ->
                val tone = when {
                    // Before an answer every option looks the same. After it, the correct option
                    // is teal, a wrong pick is coral and the rest are dimmed.
                    result == null -> Tokens.knowledge
                    i == q.answerIndex -> Tokens.teal
                    i == tapped -> Tokens.coral
                    else -> Tokens.card
                }
                // Buttons are disabled once answered, which adds to conclude's own guard against a
                // second answer.
                PrimaryButton(opt, Modifier.fillMaxWidth(), tone, result == null) {
                    tapped = i; conclude(q, i == q.answerIndex)
                }
                Spacer(Modifier.height(8.dp))
            }
            if (result != null) {
                Text(
                    (if (result == true) "Correct ✓  " else "Not quite.  ") + q.reveal,
                    color = if (result == true) Tokens.teal else Tokens.coral,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }

        if (result != null) {
            Spacer(Modifier.height(12.dp))
            // A new question replaces question, which restarts the mic loop keyed on it, and uses
            // the rating already updated by conclude.
            PrimaryButton("Next question", Modifier.fillMaxWidth()) { newQuestion() }
        }
        Spacer(Modifier.height(20.dp))
    }
}
