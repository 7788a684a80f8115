/*
 * Compose screens for linking the app to a laptop companion and for asking its AI coach. The
 * settings screen keeps the address and token in local state and checks them. It writes them to
 * prefs, then asks a freshly built CompanionClient for its capabilities on the IO dispatcher,
 * showing either an error card or one row per capability. The coach screen builds a practice
 * summary from the observed sessions and skills plus a weak-note count loaded once. It sends each
 * question with that summary and earlier answered exchanges, and appends the outcome to an
 * in-memory log drawn newest first.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.companion.Capabilities
import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionConfig
import com.welneria.guitarnoodle.companion.CompanionErrors
import com.welneria.guitarnoodle.companion.CompanionResult
import com.welneria.guitarnoodle.companion.CoachContext
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.Analytics
import com.welneria.guitarnoodle.engines.AttemptRow
import com.welneria.guitarnoodle.engines.MistakeGym
import com.welneria.guitarnoodle.engines.SessionRow
import com.welneria.guitarnoodle.engines.StatsEngine
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Outlined-field colours in the app's palette, with amber when focused and muted when not; both
 * screens use it for their text fields.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Tokens.text,
    unfocusedTextColor = Tokens.text,
    cursorColor = Tokens.amber,
    focusedBorderColor = Tokens.amber,
    unfocusedBorderColor = Tokens.muted,
    focusedLabelColor = Tokens.amber,
    unfocusedLabelColor = Tokens.muted,
)

@Composable
fun CompanionSettingsScreen(prefs: Prefs, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf(prefs.companionUrl) }
    var token by remember { mutableStateOf(prefs.companionToken) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<AppError?>(null) }
    var caps by remember { mutableStateOf<Capabilities?>(null) }
    // Starts true when prefs already hold a configuration, and only gates the forget button;
    // editing either field clears it until the next successful save.
    var savedOnce by remember { mutableStateOf(prefs.companionConfigured) }

    // Checks run in order and stop at the first failure, with nothing saved: a URL that normalize
    // rejects gives BAD_URL, and a blank token gives NOT_SET_UP with token-specific wording. Only
    // when both pass are the values stored and the network probe started.
    fun testAndSave() {
        // Clears the previous attempt's error and capabilities so a stale card never sits beside a
        // new result.
        result = null; caps = null
        val clean = CompanionConfig.normalize(url)
        if (clean == null) { result = CompanionErrors.BAD_URL; return }
        if (token.isBlank()) {
            result = CompanionErrors.NOT_SET_UP.copy(what = "The token is empty.", fix = "Paste the token the companion printed when it started.")
            return
        }
        // Saving happens before the probe, so the new address and token stay stored even if the
        // test then fails; the field is also replaced with the normalized form of the address.
        prefs.companionUrl = clean; prefs.companionToken = token.trim()
        url = clean; savedOnce = true
        // busy disables the test button until the coroutine finishes, so probes cannot overlap.
        busy = true
        scope.launch {
            // Only the network call runs on the IO dispatcher; the result is matched after
            // withContext returns, so the state writes happen back in the screen's coroutine
            // scope.
            when (val r = withContext(AppDispatchers.io) {
                // A new client is built from the token's current value, trimmed.
                CompanionClient(clean, token.trim()).capabilities()
            }) {
                is CompanionResult.Ok -> caps = r.value
                is CompanionResult.Err -> result = r.error
            }
            // Reset after either branch, so the button re-enables on success and on error alike.
            busy = false
        }
    }

    ScreenFrame("Laptop companion", onBack) {
        Text(
            "Optional. Everything in GuitarNoodle works without it. Your laptop can add " +
                "three extras over Tailscale: turning a recording into tab, splitting songs " +
                "into stems, and an AI coach.",
            color = Tokens.muted, fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        Card {
            Text("How to set it up (about 10 minutes)", color = Tokens.amber,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Steps are numbered from their list index plus one, so reordering the list renumbers
            // them.
            listOf(
                "On your laptop, install Tailscale (tailscale.com/download) and sign in.",
                "On your phone, install the Tailscale app and sign in with the same account.",
                "In this repo's companion/ folder:  cp .env.example .env  then pick a token and optionally an Ollama model.",
                "Start it:  ./run.sh   (first run builds everything inside Docker).",
                "In a laptop terminal run  tailscale ip -4 . Paste the address here as\n    http://100.x.x.x:8000  and paste the token below.",
            ).forEachIndexed { i, step ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    Text("${i + 1}.", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(22.dp))
                    Text(step, fontSize = 13.sp, color = Tokens.text)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        val fc = fieldColors()
        // Any edit marks the configuration as unsaved, which hides the forget button until the
        // next test saves again.
        OutlinedTextField(
            value = url, onValueChange = { url = it; savedOnce = false },
            label = { Text("Companion address") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("comp_url"), colors = fc,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = token, onValueChange = { token = it; savedOnce = false },
            label = { Text("Token") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("comp_token"), colors = fc,
        )
        Spacer(Modifier.height(10.dp))
        PrimaryButton(
            text = if (busy) "Connecting…" else "Test connection",
            onClick = { testAndSave() }, enabled = !busy,
            modifier = Modifier.fillMaxWidth().testTag("comp_test"), color = Tokens.teal,
        )
        // The Box exists to carry the test tag around the error card.
        result?.let { err ->
            Spacer(Modifier.height(10.dp))
            Box(Modifier.testTag("comp_error")) {
                ErrorCard(err)
            }
        }
        caps?.let { c ->
            Spacer(Modifier.height(12.dp))
            Card(Modifier.testTag("comp_caps")) {
                // The mock flag from the companion adds a warning that its results are fake.
                Text("✓ Connected" + if (c.mock) " (mock mode: results are fake)" else "",
                    color = Tokens.teal, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                CapRow("Turn a recording into tab", c.transcribe, "On the laptop: pip install -r requirements-ml.txt")
                CapRow("Split songs into stems", c.stems, "On the laptop: pip install -r requirements-ml.txt")
                // The pull hint names the model the companion reports, falling back to "llama3.2"
                // when that name is blank.
                CapRow("AI coach", c.coach, "On the laptop: open the Ollama app and run  ollama pull ${c.model.ifBlank { "llama3.2" }}")
            }
        }
        // Forgetting empties both prefs fields and resets every piece of local state, so the
        // screen returns to its unconfigured look.
        if (savedOnce) {
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Forget this laptop", onClick = {
                prefs.companionUrl = ""; prefs.companionToken = ""
                url = ""; token = ""; savedOnce = false; caps = null; result = null
            }, modifier = Modifier.fillMaxWidth().testTag("comp_forget"), color = Tokens.card)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Only practice numbers and the files you choose to send leave the phone, " +
                "and only to your own laptop.",
            color = Tokens.muted, fontSize = 11.sp,
        )
    }
}

/**
 * The tag encodes both name and state, for example "cap:AI coach:off"; the install hint appears
 * only for a missing capability.
 */
@Composable
private fun CapRow(name: String, ok: Boolean, fix: String) {
    Text((if (ok) "✓ " else "✗ ") + name, fontSize = 15.sp,
        color = if (ok) Tokens.text else Tokens.muted,
        modifier = Modifier.testTag("cap:$name:${if (ok) "on" else "off"}"))
    if (!ok) Text(fix, fontSize = 12.sp, color = Tokens.muted)
}

/** One coach exchange: the question with its answer or error. */
private data class Exchange(val question: String, val answer: String? = null, val error: AppError? = null)

/**
 * Shows a setup prompt until the companion is configured, otherwise a question box, preset chips,
 * the exact summary sent and the exchange log.
 */
@Composable
fun CoachScreen(prefs: Prefs, onOpen: (String) -> Unit, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val scope = rememberCoroutineScope()
    /**
     * Both lists start empty until their flows first emit, so the summary is first built from no
     * data and rebuilt when rows arrive.
     */
    val sessions by app.db.sessions().observeAll().collectAsState(emptyList())
    val skills by app.db.skills().observeAll().collectAsState(emptyList())
    var input by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    val log = remember { mutableStateListOf<Exchange>() }
    var weakNotes by remember { mutableStateOf(0) }
    /**
     * Runs once when the screen enters composition; weakNotes stays 0 until the note attempts are
     * mapped to AttemptRow and the weak notes counted.
     */
    LaunchedEffect(Unit) {
        weakNotes = MistakeGym.weakNotes(app.db.attempts().noteAttempts()
            .map { AttemptRow(it.moduleId, it.itemRef, it.ts, it.ok) }).size
    }

    val today = AppClock.today()
    /**
     * Recomputed only when sessions, skills or the weak-note count change; otherwise the same
     * string is reused on every recomposition.
     */
    val summary = remember(sessions, skills, weakNotes) {
        // The same rows feed both the weekly report and the streak calculation.
        val rows = sessions.map { SessionRow(it.epochDay, it.pillar, it.effectiveSec) }
        CoachContext.build(
            Analytics.radar(skills.map { Triple(it.skill, it.elo, it.answered) }),
            Analytics.weeklyReport(rows, today),
            StatsEngine.compute(rows, today).streak,
            weakNotes,
        )
    }

    /**
     * Returns silently when prefs cannot produce a client, when the question is blank, or while
     * another question is pending. The input box is cleared at once, and the question is trimmed
     * before sending and logging.
     */
    fun ask(q: String) {
        val client = CompanionClient.from(prefs.companionUrl, prefs.companionToken) ?: return
        if (q.isBlank() || asking) return
        asking = true; input = ""
        // Earlier answered exchanges go along as conversation history.
        val history = log.filter { it.answer != null }.flatMap {
            // The non-null assertion holds because the filter above keeps only answered exchanges.
            // For example, a log of answered, failed and answered exchanges yields four history
            // entries, and the failed one is skipped.
            listOf("user" to it.question, "assistant" to it.answer!!)
        }
        // The exchange is added only once a reply or error arrives, so a pending question is not
        // shown in the log.
        scope.launch {
            when (val r = withContext(AppDispatchers.io) {
                client.coach(q.trim(), summary, history)
            }) {
                is CompanionResult.Ok -> log.add(Exchange(q.trim(), r.value.text))
                is CompanionResult.Err -> log.add(Exchange(q.trim(), error = r.error))
            }
            // Cleared after either outcome, which re-enables the Ask button and the chips.
            asking = false
        }
    }

    ScreenFrame("AI Coach", onBack) {
        // The prefs flag alone decides which of the two layouts is shown.
        if (!prefs.companionConfigured) {
            Card(Modifier.testTag("coach_setup")) {
                Text("Needs your laptop", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    "The AI coach runs on your own laptop, so nothing goes to the internet. " +
                        "Set up the laptop companion once to turn it on.",
                    fontSize = 14.sp, color = Tokens.text,
                )
                Spacer(Modifier.height(8.dp))
                PrimaryButton("Set up the laptop companion", onClick = { onOpen("companion") },
                    modifier = Modifier.fillMaxWidth().testTag("coach_open_settings"), color = Tokens.teal)
            }
        } else {
            Text("Ask about technique, theory or what to practise next.", color = Tokens.muted, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips call ask directly with fixed text, bypassing the input box, though ask
                // still clears whatever was typed.
                Chip("What next?", false, Tokens.ear, { ask("Based on my numbers, what should I practise next?") })
                Chip("Faster changes", false, Tokens.ear, { ask("How do I change chords faster without getting sloppy?") })
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = input, onValueChange = { input = it.take(1000) },
                label = { Text("Ask your coach") }, modifier = Modifier.fillMaxWidth().testTag("coach_input"),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while a question is pending or the box holds only whitespace.
            PrimaryButton(if (asking) "Thinking…" else "Ask", onClick = { ask(input) },
                enabled = !asking && input.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("coach_ask"), color = Tokens.ear)
            // Show exactly what the model will see, so it's never invisible.
            Spacer(Modifier.height(6.dp))
            Text("The coach sees this summary of your practice (nothing else):", color = Tokens.muted, fontSize = 11.sp)
            Text(summary, color = Tokens.muted, fontSize = 11.sp, modifier = Modifier.testTag("coach_context"))
            Spacer(Modifier.height(12.dp))
            // asReversed is a reversed view of the state list, so the newest exchange is drawn
            // first without copying.
            log.asReversed().forEach { ex ->
                Card(Modifier.testTag("coach_exchange")) {
                    Text(ex.question, color = Tokens.muted, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    val a = ex.answer
                    if (a != null) {
                        Text(a, color = Tokens.text, fontSize = 15.sp, modifier = Modifier.testTag("coach_answer"))
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "An AI answer: it can be wrong. Trust your teacher and your ears first.",
                            color = Tokens.muted, fontSize = 11.sp,
                        )
                    } else {
                        val err = ex.error
                        if (err != null) {
                            // An error whose code is "NET-001" gets the heading "Laptop offline"
                            // and its own test tag; any other error shows its own description.
                            val offline = err.code == "NET-001"
                            Text(
                                if (offline) "Laptop offline" else err.what,
                                color = Tokens.coral, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.testTag(if (offline) "coach_offline" else "coach_error"),
                            )
                            Text("Fix: ${err.fix}", color = Tokens.muted, fontSize = 13.sp)
                            // The raw error code is always shown under the fix.
                            Text(err.code, color = Tokens.coral, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
