package com.welneria.guitarnoodle.start

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start: runs the real GuitarNoodleApp and MainActivity (from the manifest) in their
 * host, Robolectric, with the stand-ins of stubs/ installed, and plays the steps given in the
 * `steps` property (`;` between steps, or `@file` with one step a line). It prints the text on
 * screen and saves screenshots. See README.md for the steps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        Drive.rule = rule
        StandIns.install()
        val spec = System.getProperty("steps").orEmpty()
        val steps = if (spec.startsWith("@")) File(spec.drop(1)).readLines() else spec.split(';')
        val shots = File(System.getProperty("shots", "target/shots"))
        Drive.launch()
        for (raw in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $raw")
            val (cmd, arg) = raw.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "tap" -> Drive.tapCrash(arg)
                "tag" -> Drive.tapTag(arg)
                "type" -> arg.split('=', limit = 2).let { Drive.type(it[0], it[1]) }
                "wait" -> Drive.pass(arg.toLong())
                "back" -> Drive.back()
                "grant" -> Drive.grantMic()
                "pick" -> Drive.pick(File(arg))
                "mic" -> StandInAudio.hear(File(arg))
                "tone" -> arg.split(':').let { StandInAudio.hear(Drive.toneWav(it[0].toDouble(), it.getOrElse(1) { "5" }.toDouble())) }
                "silence" -> StandInAudio.hear(null)
                "relaunch" -> Drive.relaunch()
                "crash" -> Drive.crash(arg)
                "share" -> Drive.relaunch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg))
                "print" -> println(Drive.screenText().joinToString("\n") { "  | $it" })
                "expect" -> check(Drive.shows(arg)) { "not on screen: $arg\n" + Drive.screenText().joinToString("\n") }
                "shot" -> File(shots, "$arg.png").also { Drive.shot(it); println("  screenshot -> $it") }
                else -> error("unknown step: $raw")
            }
        }
        println("== screen:\n" + Drive.screenText().joinToString("\n") { "  | $it" })
        File(shots, "final.png").also { Drive.shot(it); println("  screenshot -> $it") }
    }
}
