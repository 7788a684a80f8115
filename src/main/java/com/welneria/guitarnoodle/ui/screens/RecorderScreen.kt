/*
 * Records guitar takes from the microphone, lists the saved takes newest first, plays them back,
 * and, when a laptop is paired, sends a take off for a tab or for stems. A tap on Record creates a
 * RecorderSession; while session is non-null, a LaunchedEffect pumps it on the compute dispatcher
 * and copies its stopwatch and level into state. When the session stops, the same effect saves it
 * through RecordingRepo. The session can stop from the button, from backgrounding, or from the
 * session's own limit, and disposal saves an unfinished take in the app scope. The list comes from
 * the database flow, so saves and deletes show up without manual refresh. The laptop helpers share
 * one busy string that disables every laptop button until a job ends.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionResult
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.recorder.RecorderSession
import com.welneria.guitarnoodle.recorder.RecordingRepo
import com.welneria.guitarnoodle.recorder.RecordingSources
import com.welneria.guitarnoodle.recorder.WavFile
import com.welneria.guitarnoodle.songs.AlphaTexWriter
import com.welneria.guitarnoodle.songs.PcmOutput
import com.welneria.guitarnoodle.songs.PcmPlayer
import com.welneria.guitarnoodle.songs.SongRepo
import com.welneria.guitarnoodle.songs.Transcription
import com.welneria.guitarnoodle.ui.OnAppBackgrounded
import com.welneria.guitarnoodle.ui.SessionTracker
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.rememberNow
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Error shown when a finished take could not be written. */
private val REC_SAVE_FAILED = { why: String ->
    AppError("REC-002", "That take couldn't be saved: $why", "Free up some space on the phone, then record again.")
}

/**
 * The recorder: tap to record, tap to stop, listen back.
 *
 * [prefs] supplies the linked laptop used to turn a take into a tab or stems.
 */
@Composable
fun RecorderScreen(prefs: Prefs, onBack: () -> Unit) {
    val context = LocalContext.current
    // The `as` cast throws if the application object is not a GuitarNoodleApp; app supplies the
    // database and the app-wide scope.
    val app = context.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    TrackSession("recorder", Pillar.Technique)

    // Starts as an empty list, so the first frame shows the empty card until the database emits.
    val recordings by app.db.recordings().observeAll().collectAsState(initial = emptyList())
    // Non-null exactly while recording: assigned only after start() succeeds and cleared by the
    // save coroutine, and each new value restarts the pump effect keyed on it.
    var session by remember { mutableStateOf<RecorderSession?>(null) }
    var seconds by remember { mutableDoubleStateOf(0.0) }
    // -90 sits below LevelBar's -60 floor, so a reset meter draws empty.
    var levelDb by remember { mutableDoubleStateOf(-90.0) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<AppError?>(null) }
    // Id of the take whose playback marker is shown; playUntil holds the time at which that marker
    // should clear.
    var playingId by remember { mutableStateOf<Long?>(null) }
    var playUntil by remember { mutableStateOf(0L) }
    // Id of the take whose Delete was tapped once; a second tap on the same take deletes it.
    var deleteArmed by remember { mutableStateOf<Long?>(null) }

    // One player per screen visit; remember keeps the same instance across recompositions so
    // stop() always reaches the playing one.
    val player = remember { PcmOutput.factory() }
    // Changes of now recompose the screen, which is what re-runs the playing-marker check against
    // playUntil.
    val now = rememberNow(500L)
    // Recomputed only when now changes; passed to RecordingRepo.ago for the "how long ago" labels.
    val today = remember(now) { AppClock.today() }

    // Stop any live input the audio engine still holds.
    LaunchedEffect(Unit) { AudioEngine.stopInput() }

    // Release the player and the mic when the screen goes away.
    DisposableEffect(Unit) {
        // Order matters: playback and capture are stopped first, so result() below reads a
        // finished take.
        onDispose {
            player.stop()
            session?.stop()
            // Save any unfinished, non-silent take in the app scope so it outlives the screen
            session?.also { s ->
                val pcm = s.result()
                // A take that is silent or has no result is dropped without a message, since the
                // screen is already gone.
                if (pcm != null && !s.silent) {
                    // Captures pcm and s, so later changes to session cannot alter this save.
                    app.appScope.launch { RecordingRepo.save(app, pcm, s.sampleRate) }
                }
            }
        }
    }

    // Drive the visible stopwatch and level meter while recording; once the
    // session stops, save the take.
    val current = session
    // Keyed on the session object, so a new session starts a fresh loop and clearing session
    // cancels this effect.
    LaunchedEffect(current) {
        // No session means nothing is recording, so the effect ends at once.
        val s = current ?: return@LaunchedEffect
        while (true) {
            // pump() reports whether the session is still going; false, after a stop or the limit,
            // ends the loop after one last meter update.
            val going = withContext(AppDispatchers.compute) { s.pump() }
            seconds = s.seconds
            levelDb = s.levelDb
            // Called on every pass of the loop, roughly every 40 ms plus the pump time.
            SessionTracker.touch()
            if (!going) break
            // Caps meter updates at about 25 per second.
            delay(40)
        }
        // The take is written on the compute dispatcher.
        scope.launch {
            // Launched in the screen scope rather than this effect's coroutine, because setting
            // session to null below changes the effect key and cancels the effect; the save must
            // survive that.
            val pcm = s.result()
            // Cleared before saving, so the button turns back to Record right away and a new take
            // can start while this one is written.
            session = null
            // Silence is checked first, so a silent take is discarded even when it has samples.
            when {
                s.silent -> message = "That take was silent. Check the microphone permission and that nothing else is using the mic."
                pcm == null -> message = "Too short to keep: record at least a second."
                else -> {
                    val saved = withContext(AppDispatchers.compute) {
                        RecordingRepo.save(app, pcm, s.sampleRate)
                    }
                    // For example, a take that hit the limit shows "Stopped at 10 minutes. Saved:
                    // " followed by its length as formatted by RecordingRepo.clock.
                    when (saved) {
                        is RecordingRepo.SaveResult.Saved ->
                            message = (if (s.hitLimit) "Stopped at 10 minutes. " else "") +
                                "Saved: ${RecordingRepo.clock(saved.entity.durationMs)}."
                        is RecordingRepo.SaveResult.Failed ->
                            error = REC_SAVE_FAILED(saved.message)
                    }
                }
            }
        }
    }

    // Clear the playing marker once the take's length has elapsed.
    if (playingId != null && now >= playUntil) playingId = null

    // Stop recording when the app goes to the background; the loop above then
    // saves the take.
    OnAppBackgrounded { session?.stop() }

    // Non-null while a laptop job runs; it holds the progress text and disables both laptop
    // buttons on every take, so only one job runs at a time.
    var busy by remember { mutableStateOf<String?>(null) }

    val companionUrl = prefs.companionUrl
    val companionToken = prefs.companionToken
    // Recomputed only when the paired laptop actually changes.
    val client =
        remember(companionUrl, companionToken) { CompanionClient.from(companionUrl, companionToken) }
    // The same error togglePlay builds, handed to the laptop helpers for an unreadable file.
    val missingFile = AppError(
        "REC-003", "That recording's file is missing or damaged.",
        "Delete it from the list and record again.",
    )

    ScreenFrame("Recorder", onBack) {
        Text(
            "Record a take, then listen back. Hearing yourself weeks apart is the best proof you're improving.",
            color = Tokens.muted,
            fontSize = 14.sp,
        )

        Spacer(Modifier.height(12.dp))

        // An error stays visible until the next Record tap or laptop action clears it.
        error?.let {
            ErrorCard(it)
            Spacer(Modifier.height(10.dp))
        }

        // Read once per composition; it flips when session is assigned after a good start and when
        // the save coroutine clears it.
        val isRecording = session != null
        // The label turns seconds into milliseconds for clock, e.g. 75.5 s becomes 75500 ms.
        PrimaryButton(
            text = if (isRecording) "■ Stop and save  ${RecordingRepo.clock((seconds * 1000).toLong())}" else "● Record",
            modifier = Modifier.fillMaxWidth().testTag("rec_toggle"),
            color = if (isRecording) Tokens.coral else Tokens.technique,
            onClick = {
                message = null
                error = null
                val running = session
                if (running != null) {
                    // Only stops capture; the pump loop sees pump() return false and does the
                    // save.
                    running.stop()
                } else {
                    // Playback is stopped and its marker cleared before a new take begins.
                    player.stop()
                    playingId = null
                    val fresh = RecorderSession(RecordingSources.factory())
                    // start() yields an AppError on failure and null on success.
                    val start = fresh.start()
                    // On failure session stays null, so the screen stays in its Record state and
                    // shows the error.
                    if (start != null) error = start else {
                        // Meters are reset before session is assigned, because assigning it starts
                        // the pump loop.
                        seconds = 0.0
                        levelDb = -90.0
                        session = fresh
                    }
                }
            },
        )

        // The meter and status line exist only while a session is live.
        if (isRecording) {
            Spacer(Modifier.height(8.dp))
            LevelBar(levelDb)
            Text(
                "Recording… play something",
                color = Tokens.coral,
                fontSize = 13.sp,
                modifier = Modifier.testTag("rec_status"),
            )
        }

        // Progress text from the laptop helpers, replaced as the job moves on and removed when
        // busy goes back to null.
        busy?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Tokens.amber, fontSize = 14.sp, modifier = Modifier.testTag("rec_busy"))
        }
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Tokens.teal, fontSize = 14.sp, modifier = Modifier.testTag("rec_message"))
        }

        Spacer(Modifier.height(16.dp))

        // With no takes, return@ScreenFrame skips the comparison card and the list entirely.
        if (recordings.isEmpty()) {
            Card(Modifier.testTag("rec_empty")) {
                Text(text = "No takes yet", color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "No recordings yet. Tap Record and play for a minute or two. Come back in a few months and hear the difference.",
                    color = Tokens.muted,
                    fontSize = 14.sp,
                )
                Text(text = "Your recordings stay on this phone. Nothing is uploaded.", color = Tokens.muted, fontSize = 13.sp)
            }
            return@ScreenFrame
        }

        // The earliest take and the newest, side by side.
        // Newest-first list: index 0 is the newest take, the last index is the first.
        val newest = recordings.first()
        // With a single take newest and oldest are the same entity and span is 0.
        val oldest = recordings.last()
        val span = newest.epochDay - oldest.epochDay
        // Shown only when at least a week separates first and latest, e.g. epochDay 19000 and
        // 19010 give span 10, so the card appears.
        if (recordings.size >= 2 && span >= 7) {
            Card(Modifier.testTag("rec_then_now")) {
                Text("Then and now", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Your first take was ${RecordingRepo.ago(oldest.epochDay, today)}. Hear it, then your latest.",
                    color = Tokens.text,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // togglePlay gets getter and setter lambdas so the top-level helper can read
                    // and write this screen's state.
                    PrimaryButton(
                        text = "▶ First",
                        color = Tokens.card,
                        modifier = Modifier.weight(1f).testTag("rec_play_first"),
                    ) { togglePlay(player, scope, app, oldest, { playingId }, { playingId = it }, { error = it }, { playUntil = it }) }
                    PrimaryButton(
                        text = "▶ Latest",
                        color = Tokens.technique,
                        modifier = Modifier.weight(1f).testTag("rec_play_latest"),
                    ) { togglePlay(player, scope, app, newest, { playingId }, { playingId = it }, { error = it }, { playUntil = it }) }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        Text("Your takes (${recordings.size})", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // Numbering counts up from the oldest: with 5 takes the newest (index 0) is Take 5 and the
        // oldest Take 1, so numbers shift when a take is deleted.
        recordings.forEachIndexed { index, entity ->
            Card(Modifier.testTag("take:${entity.id}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Take ${recordings.size - index}",
                            color = Tokens.text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "${RecordingRepo.ago(entity.epochDay, today)} · ${RecordingRepo.clock(entity.durationMs)}",
                            color = Tokens.muted,
                            fontSize = 13.sp,
                        )
                    }
                    // The play button doubles as a stop button for the take currently marked as
                    // playing.
                    val isPlaying = playingId == entity.id
                    PrimaryButton(
                        text = if (isPlaying) "■" else "▶",
                        color = if (isPlaying) Tokens.coral else Tokens.technique,
                        modifier = Modifier.testTag("play:${entity.id}"),
                    ) { togglePlay(player, scope, app, entity, { playingId }, { playingId = it }, { error = it }, { playUntil = it }) }
                }

                // Laptop actions appear only when CompanionClient.from produced a client for the
                // stored URL and token.
                if (client != null) {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PrimaryButton(
                            text = "→ Tab (laptop)",
                            color = Tokens.card,
                            enabled = busy == null,
                            modifier = Modifier.weight(1f).testTag("tab:${entity.id}"),
                        ) { turnIntoTab(scope, client, app, entity, "Take ${recordings.size - index}", { busy = it }, { error = it }, { message = it }, missingFile) }
                        PrimaryButton(
                            text = "Stems (laptop)",
                            color = Tokens.card,
                            enabled = busy == null,
                            modifier = Modifier.weight(1f).testTag("stems:${entity.id}"),
                        ) { splitIntoStems(scope, client, app, entity, "Take ${recordings.size - index}", { busy = it }, { error = it }, { message = it }, missingFile) }
                    }
                }

                Spacer(Modifier.height(6.dp))
                // Only one take can be armed at once, since deleteArmed holds a single id.
                val armed = deleteArmed == entity.id
                Text(
                    if (armed) "Tap again to delete this take for good" else "Delete",
                    color = if (armed) Tokens.coral else Tokens.muted,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .testTag("delete:${entity.id}")
                        .clickableWithRipple {
                            // A first tap arms this take, and tapping another take's Delete moves
                            // the arm there instead of deleting.
                            if (deleteArmed != entity.id) {
                                deleteArmed = entity.id
                            } else {
                                // Playback of this take is stopped before its file is deleted, and
                                // the arm is cleared only after the delete returns.
                                scope.launch {
                                    if (playingId == entity.id) { player.stop(); playingId = null }
                                    RecordingRepo.delete(app, entity)
                                    deleteArmed = null
                                }
                            }
                        },
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Loads the take and plays it, or stops it if it is already playing. */
private fun togglePlay(
    player: PcmPlayer,
    scope: CoroutineScope,
    app: GuitarNoodleApp,
    entity: RecordingEntity,
    getPlaying: () -> Long?,
    setPlaying: (Long?) -> Unit,
    setError: (AppError) -> Unit,
    setPlayUntil: (Long) -> Unit,
) {
    // Tapping the take that is playing stops it; tapping any other take falls through and starts
    // that one.
    if (getPlaying() == entity.id) {
        player.stop()
        setPlaying(null)
        return
    }
    // The file is loaded on the compute dispatcher; a null result means it could not be read as a
    // recording.
    scope.launch {
        val wav = withContext(AppDispatchers.compute) {
            RecordingRepo.load(app, entity)
        }
        if (wav == null) {
            setError(
                AppError(
                    "REC-003",
                    "That recording's file is missing or damaged.",
                    "Delete it from the list and record again.",
                ),
            )
            return@launch
        }
        // Stopping first keeps only one take sounding when switching from another take.
        player.stop()
        player.play(wav.pcm, wav.sampleRate, false)
        // Marks when the marker should clear. For example, a 90 000 ms take clears about 90 s
        // later, on the first clock tick after that. Set first, so a frame between the two never
        // sees the new marker with the old end time.
        setPlayUntil(AppClock.now() + wav.durationMs)
        setPlaying(entity.id)
    }
}

/**
 * Sends the take to the linked laptop for transcription and imports the
 * result into Songs as an AlphaTex file, marked as an estimate to check by ear.
 */
private fun turnIntoTab(
    scope: CoroutineScope,
    client: CompanionClient,
    app: GuitarNoodleApp,
    entity: RecordingEntity,
    title: String,
    setBusy: (String?) -> Unit,
    setError: (AppError?) -> Unit,
    setMessage: (String?) -> Unit,
    fileMissing: AppError,
) {
    // State is cleared and busy set before the coroutine starts, so the laptop buttons disable on
    // the same frame as the tap.
    setMessage(null)
    setError(null)
    setBusy("Listening on the laptop…")
    scope.launch {
        // Any exception while reading the file becomes null and is reported as the missing-file
        // error.
        val bytes = withContext(AppDispatchers.io) { runCatching { RecordingRepo.fileFor(app, entity).readBytes() }.getOrNull() }
        if (bytes == null) {
            // Every exit clears busy; a path that skipped it would leave the laptop buttons
            // disabled for the rest of the visit.
            setError(fileMissing); setBusy(null); return@launch
        }
        // The upload and transcription request run on the io dispatcher; an Err carries an
        // AppError ready to show.
        val sent = withContext(AppDispatchers.io) { client.transcribe(bytes, entity.fileName) }
        val transcription = when (sent) {
            is CompanionResult.Err -> { setError(sent.error); setBusy(null); return@launch }
            is CompanionResult.Ok -> sent.value
        }
        // A null song means no notes were placed, which is reported as a message rather than an
        // error.
        val song = Transcription.build(transcription, "tmp", "$title (tab)")
        if (song == null) {
            setMessage("The laptop didn't hear any guitar notes in that take. Try a clearer, closer recording.")
            setBusy(null)
            return@launch
        }
        // The song is written as AlphaTex text and encoded as UTF-8 bytes for the import.
        val tex = AlphaTexWriter.write(song.song).toByteArray(Charsets.UTF_8)
        // The shown title comes from the imported entity, which may differ from the file name
        // passed in.
        when (val imported = SongRepo.import(app, "$title (tab).atex", tex)) {
            is SongRepo.ImportResult.Success -> setMessage(
                "Made a tab: \"${imported.entity.title}\" is in Songs." +
                    (if (song.dropped > 0) " (${song.dropped} notes couldn't be placed.)" else "") +
                    " It's an estimate: check it by ear.",
            )
            is SongRepo.ImportResult.Failure -> setError(
                AppError("SNG-002", "The tab couldn't be saved: ${imported.message}", "Try again."),
            )
        }
        // Reached after both a successful and a failed import.
        setBusy(null)
    }
}

/** Has the linked laptop split the take into stems and saves each one as a new take. */
private fun splitIntoStems(
    scope: CoroutineScope,
    client: CompanionClient,
    app: GuitarNoodleApp,
    entity: RecordingEntity,
    title: String,
    setBusy: (String?) -> Unit,
    setError: (AppError?) -> Unit,
    setMessage: (String?) -> Unit,
    fileMissing: AppError,
) {
    setMessage(null)
    setError(null)
    // The busy text is later replaced by the job's own status while polling.
    setBusy("Sending to the laptop…")
    scope.launch {
        val bytes = withContext(AppDispatchers.io) { runCatching { RecordingRepo.fileFor(app, entity).readBytes() }.getOrNull() }
        if (bytes == null) {
            setError(fileMissing); setBusy(null); return@launch
        }
        // A successful start yields the job id used for every later poll and download.
        val started = withContext(AppDispatchers.io) { client.startStems(bytes, entity.fileName) }
        val jobId = when (started) {
            is CompanionResult.Err -> { setError(started.error); setBusy(null); return@launch }
            is CompanionResult.Ok -> started.value
        }

        // Poll for completion. The laptop does the separation; the phone waits.
        var stems: List<String> = emptyList()
        // Counts waiting time, not requests; each waiting poll adds 2.
        var waitedSec = 0
        // waitedSec counts seconds, not polls: each wait adds 2, so at most 900 polls are made,
        // plus the time each request takes. A "done" status sets it to the limit only to leave the
        // loop.
        while (waitedSec < 1_800) { // 30 minutes in 2s steps
            // Any request failure ends the job wait at once with that error; there is no retry.
            val polled = withContext(AppDispatchers.io) { client.job(jobId) }
            val status = when (polled) {
                is CompanionResult.Err -> { setError(polled.error); setBusy(null); return@launch }
                is CompanionResult.Ok -> polled.value
            }
            // Any status other than done or error counts as still working and is shown to the
            // user, then waited on.
            when (status.status) {
                "done" -> { stems = status.stems; waitedSec = 1_800 }
                "error" -> {
                    // The laptop's own message and fix are used when present, with fallbacks
                    // otherwise.
                    setError(AppError("NET-005", status.error ?: "The laptop couldn't split that song.", status.fix ?: "Try a different file."))
                    setBusy(null); return@launch
                }
                else -> { setBusy("Splitting on the laptop… (${status.status})"); delay(2_000); waitedSec += 2 }
            }
        }
        // Reached both when the time limit passes and when the job finishes with no stem names.
        if (stems.isEmpty()) {
            setError(AppError("NET-004", "The laptop is taking too long to split that song.", "Check the companion window on the laptop."))
            setBusy(null); return@launch
        }

        // Counts only stems that were downloaded, decoded and saved.
        var saved = 0
        for (name in stems) {
            // A stem that fails to download or decode is skipped and the loop goes on to the next
            // one.
            val wavBytes = (withContext(AppDispatchers.io) { client.stem(jobId, name) }
                as? CompanionResult.Ok)?.value ?: continue
            // Decoding and writing run off the main thread, like the other saves.
            val decoded = withContext(AppDispatchers.compute) { runCatching { WavFile.decode(wavBytes) }.getOrNull() } ?: continue
            // Each stem becomes its own take titled from the take and stem name, e.g. "Take 3 -
            // vocals".
            if (withContext(AppDispatchers.compute) { RecordingRepo.save(app, decoded.pcm, decoded.sampleRate, "$title - $name") }
                is RecordingRepo.SaveResult.Saved) saved++
        }
        // Any saved stem counts as success; the message is picked only on whether at least one was
        // saved.
        setMessage(
            if (saved > 0) "Saved $saved stems as new takes (vocals, drums, bass, other)."
            else "The stems came back but couldn't be saved.",
        )
        setBusy(null)
    }
}

// -- Small composables ----------------------------------------------------

private fun Modifier.clickableWithRipple(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))

/** Input level bar: -60 dB is empty, 0 dB is full; near the top it turns coral. */
@Composable
private fun LevelBar(levelDb: Double) {
    // Maps -60..0 dB onto 0..1, e.g. -15 dB gives 45/60 = 0.75, -90 clamps to 0, and anything
    // above about -4.8 dB passes 0.92.
    val fraction = ((levelDb + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat()
    Canvas(Modifier.fillMaxWidth().height(10.dp).testTag("rec_level")) {
        // The full-width track is drawn first so the level fill sits on top of it.
        drawRoundRect(color = Tokens.card, cornerRadius = CornerRadius(12f, 12f))
        // Fill width scales with fraction; the color switches to coral once fraction passes 0.92.
        drawRoundRect(
            color = if (fraction > 0.92f) Tokens.coral else Tokens.teal,
            size = Size(size.width * fraction, size.height),
            cornerRadius = CornerRadius(12f, 12f),
        )
    }
}
