package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.songs.SongParseException
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue

/**
 * Small song files made for the tests: a Guitar Pro 3/4/5 writer laid out field by field as
 * songs/GuitarPro.kt reads them, and MusicXML / .mxl builders.
 */
object SongFiles {
    /** One bar: the chord on its first beat, the section it opens, quarter notes as (string, fret) or null = rest. */
    class GpBar(val chord: String?, val section: String?, val notes: List<Pair<Int, Int>?>)

    private class Out {
        val b = ByteArrayOutputStream()
        fun u8(v: Int) = b.write(v and 0xff)
        fun i16(v: Int) { u8(v); u8(v shr 8) }
        fun i32(v: Int) = repeat(4) { u8(v shr (8 * it)) }
        fun zeros(n: Int) = repeat(n) { u8(0) }
        fun raw(s: String) = b.write(s.toByteArray(Charsets.ISO_8859_1))
        /** An int length counting one length byte, that byte, then the text. */
        fun str(s: String) { i32(s.length + 1); u8(s.length); raw(s) }
    }

    /** A one-track, 6-string Guitar Pro [major].00 file, 4/4, standard tuning. */
    fun gp(major: Int, title: String, bars: List<GpBar>, tempo: Int = 120): ByteArray = Out().run {
        val v5 = major >= 5
        val version = "FICHIER GUITAR PRO v$major.00"
        u8(version.length); raw(version); zeros(30 - version.length)
        listOf(title, "", "Tester", "", "").forEach(::str) // title, subtitle, artist, album, words
        if (v5) str("") // music
        repeat(3) { str("") } // copyright, tab, instructions
        i32(0) // comments
        if (v5) {
            zeros(4 + 5 * 8) // lyrics
            zeros(7 * 4 + 2) // page setup
            repeat(11) { str("") } // header texts, tempo name
            i32(tempo); u8(0); i32(0)
        } else {
            u8(0) // triplet feel
            if (major == 4) zeros(4 + 5 * 8) // lyrics
            i32(tempo); i32(0)
            if (major == 4) u8(0)
        }
        zeros(64 * 12) // midi channels
        if (v5) zeros(38 + 4)
        i32(bars.size); i32(1)
        bars.forEachIndexed { i, bar ->
            if (v5 && i > 0) u8(0)
            u8((if (i == 0) 0x03 else 0) or (if (bar.section != null) 0x20 else 0))
            if (i == 0) { u8(4); u8(4) }
            bar.section?.let { str(it); i32(0) }
            if (v5) { if (i == 0) zeros(4); zeros(2) }
        }
        if (v5) u8(0)
        u8(0); u8(6); raw("Guitar"); zeros(34)
        i32(6); listOf(64, 59, 55, 50, 45, 40, 0).forEach(::i32)
        i32(1); i32(1); i32(2); i32(24); i32(0); i32(0) // port, channels, frets, capo, colour
        if (v5) zeros(44 + 2)
        for (bar in bars) {
            repeat(if (v5) 2 else 1) { voice ->
                val beats = if (voice == 0) bar.notes else emptyList()
                i32(beats.size)
                beats.forEachIndexed { j, n ->
                    val chord = bar.chord.takeIf { j == 0 }
                    u8((if (n == null) 0x40 else 0) or (if (chord != null) 0x02 else 0))
                    if (n == null) u8(2) // rest
                    u8(0) // a quarter
                    chord?.let { u8(0); str(it); i32(0) }
                    if (n == null) u8(0) else { u8(1 shl (7 - n.first)); u8(0x20); u8(1); u8(n.second); if (v5) u8(0) }
                    if (v5) i16(0)
                }
            }
            if (v5) u8(0)
        }
        b.toByteArray()
    }

    private val SHAPES = mapOf(
        "C" to listOf(5 to 3, 4 to 2, 3 to 0, 2 to 1), "G" to listOf(6 to 3, 5 to 2, 4 to 0, 3 to 0),
        "Am" to listOf(5 to 0, 4 to 2, 3 to 2, 2 to 1), "F" to listOf(4 to 3, 3 to 2, 2 to 1, 1 to 1),
    )

    /** C G Am F twice and a closing C, picked one chord tone a beat; Verse at bar 1, Chorus at bar 5. */
    val POP: List<GpBar> = "C G Am F C G Am F C".split(' ').mapIndexed { i, c ->
        GpBar(c, mapOf(0 to "Verse", 4 to "Chorus")[i], SHAPES.getValue(c))
    }

    /** A partwise score: [measures] go inside <part>; the first gets 4/4 with [divisions] per quarter. */
    fun score(vararg measures: String, divisions: Int = 1, head: String = ""): String =
        "<?xml version=\"1.0\"?><score-partwise>$head<part id=\"P1\">" + measures.mapIndexed { i, m ->
            "<measure>" + (if (i == 0) "<attributes><divisions>$divisions</divisions><time><beats>4</beats>" +
                "<beat-type>4</beat-type></time></attributes>" else "") + m + "</measure>"
        }.joinToString("") + "</part></score-partwise>"

    fun note(step: String, octave: Int, dur: Int, extra: String = "", tab: Pair<Int, Int>? = null): String =
        "<note>$extra<pitch><step>$step</step><octave>$octave</octave></pitch><duration>$dur</duration>" +
            (tab?.let { "<notations><technical><string>${it.first}</string><fret>${it.second}</fret></technical></notations>" } ?: "") +
            "</note>"

    fun harmony(step: String, kind: String) = "<harmony><root><root-step>$step</root-step></root><kind>$kind</kind></harmony>"

    /** A two-bar tune in A minor with tab on the first note and a rehearsal mark. */
    fun tune(title: String) = score(
        "<direction><direction-type><rehearsal>Intro</rehearsal></direction-type><sound tempo=\"96\"/></direction>" +
            harmony("A", "minor") + note("A", 3, 4, tab = 3 to 2) + note("C", 4, 2) + note("E", 4, 2),
        harmony("E", "minor") + note("E", 3, 8),
        divisions = 2, head = "<work><work-title>$title</work-title></work>",
    )

    /** [xml] zipped as a .mxl, with the container file naming it. */
    fun mxl(xml: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z ->
            z.putNextEntry(ZipEntry("META-INF/container.xml"))
            z.write("<container><rootfiles><rootfile full-path=\"score.xml\"/></rootfiles></container>".toByteArray())
            z.putNextEntry(ZipEntry("score.xml"))
            z.write(xml.toByteArray())
        }
    }.toByteArray()

    /** The message of the SongParseException [block] must throw. */
    fun failure(block: () -> Any): String = runCatching(block).exceptionOrNull()
        .let { assertTrue("expected a SongParseException, got $it", it is SongParseException); it!!.message!! }

    /** Writes [bytes] as [name] in a temp folder (kept, so a start run can pick the same files). */
    fun file(name: String, bytes: ByteArray): File =
        File(System.getProperty("java.io.tmpdir"), "gn-songs").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
}
