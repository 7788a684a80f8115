/*
 * Tests the companion feature in two ways: through the Compose UI under Robolectric, and directly
 * against CompanionClient. The UI tests seed Prefs, launch through Drive, move between screens by
 * test tag and let time pass before reading the screen text. The error test builds clients over an
 * in-memory HttpTransport. It checks that each HTTP status or thrown exception becomes a NET code
 * with the expected wording.
 */
package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionResult
import com.welneria.guitarnoodle.companion.HttpResult
import com.welneria.guitarnoodle.companion.HttpTransport
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInCompanion
import com.welneria.guitarnoodle.stubs.StandIns
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing the laptop companion and asking its coach, driven from MainActivity; CompanionClient's error mapping. */
@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() { Drive.rule = rule; StandIns.install() }

    /**
     * The wrong token is tried first, so one screen shows both the failure and the recovery.
     * Forgetting then clears both the stored URL and the configured flag.
     */
    @Test fun pairWrongThenRightTokenThenForget() {
        val prefs = Prefs(Drive.app)
        prefs.onboarded = true
        Drive.launch(); Drive.tapTag("tab:Me"); Drive.tapTag("me:companion")
        Drive.type("comp_url", StandInCompanion.url); Drive.type("comp_token", "guess")
        Drive.tapTag("comp_test"); Drive.pass(1000)
        assertTrue(Drive.shows("The laptop didn't accept the token.")); assertTrue(Drive.shows("NET-002"))
        Drive.type("comp_token", StandInCompanion.token)
        Drive.tapTag("comp_test"); Drive.pass(1000)
        assertTrue(Drive.shows("Connected (mock mode")); assertTrue(Drive.shows("✓ AI coach"))
        assertEquals(StandInCompanion.token, prefs.companionToken)
        Drive.tapTag("comp_forget")
        assertFalse(Drive.shows("Connected")); assertEquals("", prefs.companionUrl); assertFalse(prefs.companionConfigured)
    }

    @Test fun coachAnswersTwoQuestions() {
        val prefs = Prefs(Drive.app)
        // The URL and token are saved before launch, so the coach opens already paired and no
        // pairing steps are needed.
        prefs.onboarded = true; prefs.companionUrl = StandInCompanion.url; prefs.companionToken = StandInCompanion.token
        Drive.launch(); Drive.tapTag("tab:Me"); Drive.tapTag("me:coach")
        Drive.tap("What next?"); Drive.pass(1000)
        Drive.type("coach_input", "How do I change chords faster?"); Drive.tapTag("coach_ask"); Drive.pass(1000)
        val text = Drive.screenText().joinToString("\n")
        // The reply to the second question refers back to the first, which shows that the coach
        // keeps the earlier exchange. The full screen text is the failure message.
        assertTrue(text, "Following on from your last question: for faster changes" in text)
        assertTrue(text, "measured yet" in text)
    }

    /** Answers every call with [status] and [body], or throws [fail]. */
    private fun client(status: Int, body: String = "", fail: Exception? = null) =
        CompanionClient("http://box:8765", "t", object : HttpTransport {
            override fun send(req: com.welneria.guitarnoodle.companion.HttpRequest): HttpResult {
                // The token check runs before any exception is thrown, so even failing calls must
                // send X-GN-Token.
                assertEquals("t", req.headers["X-GN-Token"])
                fail?.let { throw it }
                return HttpResult(status, body.toByteArray())
            }
        })

    /**
     * Casts to Err, so a successful result ends the test with a ClassCastException.
     */
    private fun code(r: CompanionResult<*>) = (r as CompanionResult.Err).error

    @Test fun errorsMapToTheirCodesAndKeepTheLaptopsWords() {
        // A 401 never shows the laptop's text.
        val wrong = code(client(401, """{"error":"secret","fix":"x"}""").capabilities())
        assertEquals("NET-002", wrong.code); assertFalse("secret" in wrong.what)
        // A 503 with an empty body still yields NET-004.
        assertEquals("NET-004", code(client(503).capabilities()).code)
        assertEquals("That feature isn't installed on the laptop.", code(client(501).job("a")).what)
        val refused = code(client(400, """{"error":"Bad file.","fix":"Use a WAV."}""").transcribe(ByteArray(4)))
        assertEquals(Triple("NET-005", "Bad file.", "Use a WAV."), Triple(refused.code, refused.what, refused.fix))
        assertTrue(code(client(500, "<html>").coach("q")).what.contains("(500)"))
        // The status is never read because send throws first. The message names the exception's
        // class without its Exception suffix.
        val offline = code(client(0, fail = SocketTimeoutException()).capabilities())
        assertEquals("NET-001", offline.code); assertTrue(offline.what.contains("(SocketTimeout)"))
        // An anonymous IOException subclass also maps to NET-001, so the mapping is not tied to a
        // specific class.
        assertEquals("NET-001", code(client(0, fail = object : IOException() {}).capabilities()).code)
        // A 2xx body missing a required field is unreadable, not a crash.
        assertEquals("NET-006", code(client(200, """{"stems":true}""").capabilities()).code)
        // A note with no required fields fails transcribe the same way as the missing capability
        // fields above.
        assertEquals("NET-006", code(client(200, """{"notes":[{"start":0}]}""").transcribe(ByteArray(4))).code)
    }
}
