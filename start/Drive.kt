package com.welneria.guitarnoodle.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welneria.guitarnoodle.MainActivity
import com.welneria.guitarnoodle.recorder.WavFile
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Drives the real app the way a person would: taps, typing, waiting, back, permission, file picks. */
object Drive {
    lateinit var rule: ComposeTestRule
    var scenario: ActivityScenario<MainActivity>? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts MainActivity from the manifest, with [intent] if given (e.g. a text share). */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        val i = intent ?: Intent(app, MainActivity::class.java)
        if (i.component == null) i.setClass(app, MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(i).also { scenario = it; pass(300) }
    }

    /** Ends the activity and starts it again in the same process (prefs, files and database stay). */
    fun relaunch(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario?.close()
        return launch(intent)
    }

    fun activity(): Activity {
        var a: Activity? = null
        scenario!!.onActivity { a = it }
        return a!!
    }

    /** Lets [ms] of real time pass, keeping the UI clock and the main looper in step with it. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(50L, left)
            Thread.sleep(step)
            rule.mainClock.advanceTimeBy(step)
            ShadowLooper.idleMainLooper()
            left -= step
        }
        rule.waitForIdle()
    }

    private fun node(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true)[0].also {
        runCatching { it.performScrollTo() }
    }

    /** Taps the first node whose text contains [text]. */
    fun tap(text: String) { clickable(hasText(text, substring = true)); pass(200) }

    /** Taps the node tagged [tag]. */
    fun tapTag(tag: String) { clickable(hasTestTag(tag)); pass(200) }

    private fun clickable(m: SemanticsMatcher) {
        // Text sits in an unmerged child; the click goes to the nearest node that takes clicks.
        val merged = rule.onAllNodes(m)
        if (merged.fetchSemanticsNodes().isNotEmpty()) {
            merged[0].also { runCatching { it.performScrollTo() } }.performClick()
        } else node(m).performClick()
    }

    /** Replaces the text of the field tagged [tag] (or showing [tag] as its label) with [text]. */
    fun type(tag: String, text: String) {
        val byTag = rule.onAllNodes(hasTestTag(tag))
        val n = if (byTag.fetchSemanticsNodes().isNotEmpty()) byTag[0] else rule.onAllNodes(hasText(tag, substring = true))[0]
        runCatching { n.performScrollTo() }
        n.performTextReplacement(text)
        pass(200)
    }

    fun back() { scenario!!.onActivity { (it as MainActivity).onBackPressedDispatcher.onBackPressed() }; pass(300) }

    /** Taps [text]; a throw from the tapped control goes to the uncaught-exception handler as a device would. */
    fun tapCrash(text: String) {
        val e = runCatching { tap(text) }.exceptionOrNull() ?: return
        if (e is AssertionError) throw e   // no such node: the step's fault, not the app's
        Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
    }

    /** Every text on screen, top to bottom. */
    fun screenText(): List<String> =
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
        }.filter { it.isNotBlank() }

    fun shows(text: String) = screenText().any { text in it }

    /** The test tag of the first node whose tag starts with [prefix], e.g. a question's "fret-target:45". */
    fun tagged(prefix: String): String? =
        rule.onAllNodes(SemanticsMatcher("tag $prefix*") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }, useUnmergedTree = true)
            .fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.TestTag)

    /** Answers the app's microphone request as a user who allows it would. */
    fun grantMic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario!!.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission ?: return@onActivity
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        }
        pass(300)
    }

    /** Crashes the app as an uncaught exception on one of its threads would: the app's crash handler runs. */
    fun crash(message: String) { Thread({ throw IllegalStateException(message) }, "crash").apply { start(); join() } }

    /** Answers the last file picker the app opened with [file], as a user's pick would. */
    fun pick(file: File) {
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pass(500)
    }

    /** Writes a mono 16-bit WAV of a sine at [hz] (0 = silence) lasting [seconds]. */
    fun toneWav(hz: Double, seconds: Double, rate: Int = 48_000, amp: Double = 0.5): File {
        val pcm = ShortArray((seconds * rate).toInt()) { i -> (amp * 32767 * sin(2 * PI * hz * i / rate)).toInt().toShort() }
        return File.createTempFile("tone-${hz.toInt()}-", ".wav").apply { writeBytes(WavFile.encode(pcm, rate)); deleteOnExit() }
    }

    /** Saves what is on screen as a PNG (Robolectric's native graphics). */
    fun shot(file: File) {
        val window = activity().window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var rc = -1
        PixelCopy.request(window, bmp, { rc = it }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        check(rc == PixelCopy.SUCCESS) { "screenshot failed: $rc" }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
