/*
 * Decodes four JSON strings into one Content with a strict Json instance, then checks that Content
 * and collects readable problem messages instead of throwing. Checks run in a fixed order:
 * duplicate ids per pack, theory levels, lessons, chords, placement items, and finally per-pillar
 * coverage. Chord checks use the PITCH table and the six standard-tuned open strings to compare
 * the pitch classes a fingering sounds against the chord's declared note names.
 */
package com.welneria.guitarnoodle.content

import com.welneria.guitarnoodle.modules.Pillar
import kotlinx.serialization.json.Json

/** Parses the content JSON and runs the validation. */
object ContentParser {

    /**
     * With ignoreUnknownKeys false, any JSON key that has no matching property makes decoding
     * throw.
     */
    private val json = Json { ignoreUnknownKeys = false }

    /**
     * Each pack is decoded in argument order, and the first decode that fails throws out of parse,
     * so no partial Content is ever returned.
     */
    fun parse(theory: String, lessons: String, chords: String, placement: String): Content =
        Content(
            theory = json.decodeFromString<TheoryPack>(theory),
            lessons = json.decodeFromString<LessonsPack>(lessons),
            chords = json.decodeFromString<ChordsPack>(chords),
            placement = json.decodeFromString<PlacementPack>(placement),
        )

    // ---- pitch math ----

    private val PITCH = mapOf(
        "C" to 0, "C#" to 1, "Db" to 1, "D" to 2, "D#" to 3, "Eb" to 3,
        "E" to 4, "F" to 5, "F#" to 6, "Gb" to 6, "G" to 7, "G#" to 8,
        "Ab" to 8, "A" to 9, "A#" to 10, "Bb" to 10, "B" to 11,
    )

    /** MIDI open strings, low E first. */
    private val OPEN_STRINGS = intArrayOf(40, 45, 50, 55, 59, 64)

    /** Pitch classes a fingering actually sounds: open strings sound too. */
    fun soundedPitchClasses(frets: List<Int>): Set<Int> = buildSet {
        // Index i selects the open string, so more than six frets would overflow OPEN_STRINGS;
        // validate calls this only after checking for exactly six. A negative fret adds nothing,
        // and 0 adds the open string itself. Example: [-1,3,2,0,1,0] gives 48%12=0, 52%12=4,
        // 55%12=7, 60%12=0, 64%12=4, which is {0,4,7}.
        frets.forEachIndexed { i, f ->
            if (f >= 0) add((OPEN_STRINGS[i] + f) % 12)
        }
    }

    /** Actual sounded MIDI notes of a fingering (negative frets skipped), in string order. */
    fun soundedMidis(frets: List<Int>): List<Int> = buildList {
        // Unlike soundedPitchClasses, this keeps the octave and any repeated notes.
        frets.forEachIndexed { i, f -> if (f >= 0) add(OPEN_STRINGS[i] + f) }
    }

    /**
     * Validate the whole pack. Returns a list of human-readable problems —
     * empty means no problems were found.
     */
    fun validate(c: Content): List<String> {
        // Every check appends to this list, so one bad entry never hides later problems.
        val errors = mutableListOf<String>()

        // ids unique within each file
        fun dup(label: String, ids: List<String>) {
            // An id that occurs three times still yields only one message, because each duplicated
            // key is reported once.
            ids.groupBy { it }.filter { it.value.size > 1 }.keys.forEach {
                errors += "$label id '$it' is used more than once"
            }
        }
        dup("theory node", c.theory.nodes.map { it.id })
        dup("lesson", c.lessons.lessons.map { it.id })
        dup("chord", c.chords.chords.map { it.id })
        dup("placement item", c.placement.items.map { it.id })

        // Pillar fields in the JSON are plain strings, so they must match the enum names exactly,
        // including case.
        val pillarNames = Pillar.entries.map { it.name }.toSet()

        // theory
        for (n in c.theory.nodes) {
            if (n.level !in 1..10) errors += "theory node '${n.id}': level ${n.level} is outside 1..10"
        }

        // lessons
        for (l in c.lessons.lessons) {
            val ctx = "lesson '${l.id}'"
            if (l.pillar !in pillarNames) errors += "$ctx: unknown pillar '${l.pillar}'"
            if (l.level !in 1..10) errors += "$ctx: level ${l.level} is outside 1..10"
            if (c.node(l.why) == null) errors += "$ctx: 'why' points to missing theory node '${l.why}'"
            if (l.chord != null && c.chord(l.chord) == null)
                errors += "$ctx: chord '${l.chord}' does not exist"
            if (l.steps.isEmpty()) errors += "$ctx: has no steps"
            if (l.cards.isEmpty()) errors += "$ctx: has no review cards"
            if (l.minutes !in 1..30) errors += "$ctx: minutes ${l.minutes} is outside 1..30"
            // Card numbers in messages start at 1.
            l.cards.forEachIndexed { i, card ->
                if (card.q.isBlank() || card.a.isBlank()) errors += "$ctx: card ${i + 1} has an empty question or answer"
            }
        }

        // chords
        for (ch in c.chords.chords) {
            val ctx = "chord '${ch.id}'"
            if (ch.frets.size != 6) errors += "$ctx: needs 6 frets, has ${ch.frets.size}"
            if (ch.fingers.size != 6) errors += "$ctx: needs 6 fingers, has ${ch.fingers.size}"
            // The per-string and pitch checks index fingers and OPEN_STRINGS by fret position, so
            // they are skipped when either list is not six long.
            if (ch.frets.size != 6 || ch.fingers.size != 6) continue
            ch.frets.forEachIndexed { i, f ->
                if (f > 0 && ch.fingers[i] !in 1..4 && ch.barre != f)
                    // Index 0 is low E, which is reported as string 6. A fretted string with no
                    // finger in 1..4 passes when its fret equals the barre fret.
                    errors += "$ctx: string ${6 - i} is fretted but has no finger"
                if (f <= 0 && ch.fingers[i] != 0) errors += "$ctx: string ${6 - i} is open or muted but has a finger"
            }
            // Unknown names map to -1, which no string can sound, so an unknown note also triggers
            // the mismatch error below. Enharmonic names such as C# and Db collapse to one pitch
            // class.
            val needed = ch.notes.map { n -> PITCH[n] ?: -1 }
                .also { list ->
                    ch.notes.filter { PITCH[it] == null }.forEach { errors += "$ctx: unknown note '$it'" }
                }.toSet()
            val sounded = soundedPitchClasses(ch.frets)
            // The sets must be equal, so both a missing pitch class and an extra one fail.
            if (needed != sounded)
                errors += "$ctx: fingering sounds ${sounded.pcNames()} but notes say ${ch.notes}"
        }

        // placement
        for (p in c.placement.items) {
            val ctx = "placement item '${p.id}'"
            if (p.pillar !in pillarNames) errors += "$ctx: unknown pillar '${p.pillar}'"
            if (p.level !in 1..10) errors += "$ctx: level ${p.level} is outside 1..10"
            if (p.options.size !in 2..5) errors += "$ctx: needs 2 to 5 options"
            // This also fails when options is empty, because no index is then valid.
            if (p.answer !in p.options.indices) errors += "$ctx: answer index ${p.answer} is out of range"
            if (p.options.toSet().size != p.options.size) errors += "$ctx: has duplicate options"
            p.play?.let { play ->
                if (play.midis.isEmpty() || play.midis.any { it !in 28..96 })
                    errors += "$ctx: play notes must be MIDI 28..96"
                if (play.mode != "melodic" && play.mode != "harmonic")
                    errors += "$ctx: play mode must be melodic or harmonic"
            }
        }

        // coverage: every pillar needs lessons + placement items
        for (pillar in Pillar.entries) {
            if (c.lessonsFor(pillar).isEmpty()) errors += "pillar ${pillar.name} has no lessons"
            if (c.placement.items.none { it.pillar == pillar.name })
                errors += "pillar ${pillar.name} has no placement items"
        }

        return errors
    }

    /**
     * mapOf keeps insertion order, so the first matching key wins and sharps are named before
     * flats (C# rather than Db).
     */
    private fun Set<Int>.pcNames(): List<String> =
        sorted().map { pc -> PITCH.entries.first { it.value == pc }.key }
}
