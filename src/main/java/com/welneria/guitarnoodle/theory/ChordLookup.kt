package com.welneria.guitarnoodle.theory

import com.welneria.guitarnoodle.content.ChordDef
import com.welneria.guitarnoodle.content.Content
import java.util.Locale

/**
 * Symbol parsing + the "show a good fingering" path. [fingerings] leads with
 * the content's chordDef when one exists and fills with computed voicings,
 * every one labelled.
 */
object ChordLookup {
    /** Parse a symbol like "Cmaj7" or "F#m7b5". Null if unknown. */
    fun parse(name: String): ChordSpec? {
        // Only an uppercase letter A to G may start a symbol. Lowercase roots return null.
        if (name.isEmpty() || name[0] !in 'A'..'G') return null
        var len = 1
        // A '#' or 'b' right after the letter is always read as the accidental, so "Bbm7" gives
        // root "Bb" and suffix "m7". If Roots.pc rejects that pair, there is no retry with one
        // letter.
        if (name.length > 1 && (name[1] == '#' || name[1] == 'b')) len = 2
        val root = name.take(len).takeIf { Roots.pc(it) != null } ?: return null
        val suffix = name.drop(len)
        // The suffix match is exact and case-sensitive, so "CM7" returns null while "CmMaj7" finds
        // mMaj7.
        val kind = ChordKinds.ALL.firstOrNull { it.suffix == suffix } ?: return null
        return ChordSpec(root, kind)
    }

    /** Turns a computed voicing of [spec] into a drawable chordDef. */
    fun toDef(spec: ChordSpec, v: Voicing): ChordDef =
        ChordDef(
            spec.name,
            "${spec.root} ${spec.kind.label.lowercase(Locale.ROOT)}",
            spec.kind.id,
            v.frets,
            v.fingers,
            spec.notes,
            v.barre
        )

    /**
     * Fingerings for a symbol: the content's chord (if any) leads, labelled
     * "Open position", then computed voicings whose frets differ from every
     * earlier entry. At most [max] are returned.
     */
    fun fingerings(spec: ChordSpec, content: Content?, max: Int = 3): List<DrawnChord> {
        val out = mutableListOf<DrawnChord>()

        if (content != null) {
            val def = content.chord(spec.name)
            if (def != null) {
                val voicing = Voicing(def.frets, def.fingers, def.barre, 0.0)
                out += DrawnChord(def, 1, voicing.midis(), "Open position")
            }
        }
        for (v in Voicings.find(spec, max)) {
            // Duplicates are judged by frets alone, so dropped voicings can leave fewer than [max]
            // entries. When a content chord leads, the final take trims the surplus.
            if (out.any { it.def.frets == v.frets }) continue
            val label = when {
                // This is checked before barre, so a barre voicing with an open string and lowest
                // fret 3 or below is labelled open.
                v.lowestFret <= 3 && v.frets.any { it == 0 } -> "Open position"
                v.barre != null -> "Barre, fret ${v.barre}"
                else -> "Fret ${v.lowestFret}"
            }
            out += DrawnChord(toDef(spec, v), v.baseFret, v.midis(), label)
        }

        return out.take(max)
    }

    /** The first fingering for a symbol, or null when it doesn't parse or has none. */
    fun best(name: String, content: Content?): DrawnChord? {
        val spec = parse(name) ?: return null
        return fingerings(spec, content, 1).firstOrNull()
    }
}
