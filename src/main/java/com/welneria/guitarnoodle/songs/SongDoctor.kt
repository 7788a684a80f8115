package com.welneria.guitarnoodle.songs

import java.util.Locale

/**
 * Song analysis: deduce the key + diatonic numerals, the loop + form and the
 * scale notes of a [Song]. All pure functions.
 */
object SongDoctor {

    private val NAMES_SHARP = listOf("C","C#","D","D#","E","F","F#","G","G#","A","A#","B")
    private val NAMES_FLAT  = listOf("C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B")
    private val FLAT_KEYS_MAJOR = setOf(5, 10, 3, 8, 1, 6)   // F, Bb, Eb, Ab, Db, Gb
    private val FLAT_KEYS_MINOR = setOf(2, 7, 0, 5, 10, 3)   // D, G, C, F, Bb, Eb

    fun usesFlats(tonicPc: Int, minor: Boolean): Boolean =
        if (minor) tonicPc in FLAT_KEYS_MINOR else tonicPc in FLAT_KEYS_MAJOR

    fun noteName(pc: Int, flats: Boolean): String = (if (flats) NAMES_FLAT else NAMES_SHARP)[((pc % 12) + 12) % 12]

    // Krumhansl–Schmuckler key profiles.
    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    // Semitone offsets of the major and natural minor scales.
    private val MAJOR_SCALE = listOf(0, 2, 4, 5, 7, 9, 11)
    private val MINOR_SCALE = listOf(0, 2, 3, 5, 7, 8, 10)

    private fun corr(a: DoubleArray, profile: DoubleArray, shift: Int): Double {
        // Rotates the profile so its tonic weight lands on index shift; with shift 7, p[7] is
        // profile[0].
        val p = DoubleArray(12) { profile[(((it - shift) % 12) + 12) % 12] }
        val ma = a.average(); val mp = p.average()
        var num = 0.0; var da = 0.0; var dp = 0.0
        for (i in 0 until 12) {
            val x = a[i] - ma; val y = p[i] - mp
            num += x * y; da += x * x; dp += y * y
        }
        // Pearson correlation. A flat histogram or profile has zero variance, and this returns 0
        // instead of dividing by zero.
        return if (da == 0.0 || dp == 0.0) 0.0 else num / kotlin.math.sqrt(da * dp)
    }

    /** Analyze the whole song (key, numerals, loop, form, scales). Null if there are no notes or chords. */
    fun analyze(song: Song): SongAnalysis? {
        val hist = DoubleArray(12)
        for (e in song.events) hist[e.midi % 12] += e.durQ
        val chords = song.bars.map { b -> b.chord?.let { ChordSymbol.parse(it) } }
        // Taken before chord tones are added, so this counts melody duration only.
        val melodyWeight = hist.sum()
        // Each chord tone counts for half a bar; afterwards the roots of the
        // first and last chords get an extra bias.
        for ((bi, cs) in chords.withIndex()) {
            cs?.pitchClasses?.forEach { hist[it] += song.bars[bi].lengthQ * 0.5 }
        }
        // Null when the song has no notes, no parsed chords, or only zero-length ones.
        if (hist.sum() == 0.0) return null

        val harmonyWeight = hist.sum()
        val first = chords.firstOrNull { it != null }
        // The bias is 8% of the total weight. When the first and last chords share a root, that
        // root gets it twice.
        if (first != null) hist[first.rootPc] += harmonyWeight * 0.08
        val last = chords.lastOrNull { it != null }
        if (last != null) hist[last.rootPc] += harmonyWeight * 0.08

        data class Cand(val pc: Int, val minor: Boolean, val r: Double)
        val ranked = buildList {
            for (t in 0 until 12) {
                add(Cand(t, false, corr(hist, MAJOR, t)))
                add(Cand(t, true, corr(hist, MINOR, t)))
            }
        }.sortedByDescending { it.r }

        val best = ranked[0]
        // Confident when the winner leads by more than 0.04. It also counts when the runner-up's
        // tonic is the winner's relative (they share notes) and the winner leads third place by
        // that margin.
        val confident = (ranked[0].r - ranked[1].r) > 0.04 ||
            (ranked[1].pc == (best.pc + if (best.minor) 3 else 9) % 12 && (best.r - ranked[2].r) > 0.04)
        val flats = usesFlats(best.pc, best.minor)
        val keyName = noteName(best.pc, flats) + (if (best.minor) " minor" else " major")
        // C major (0) gives A (9); A minor (9) gives (9+3)%12 = 0, C.
        val relPc = (best.pc + if (best.minor) 3 else 9) % 12
        val relName = noteName(relPc, flats) + (if (best.minor) " major" else " minor")

        val numerals = chords.map { cs -> cs?.let { roman(it, best.pc, best.minor) } }
        val scale = if (best.minor) MINOR_SCALE else MAJOR_SCALE
        val diatonic = scale.map { (best.pc + it) % 12 }.toSet()
        // Natural minor is the reference scale. So in A minor an E major chord, which holds G#, is
        // listed.
        val nonDiatonic = chords.filterNotNull().filter { c -> c.pitchClasses.any { it !in diatonic } }.map { it.text }.distinct()

        // Scale notes used: the most weighted pitch classes, but only when
        // the song has a melody.
        val ordered = (hist.indices.sortedByDescending { hist[it] })
        val scaleNotes = if (melodyWeight > 0)
            // Chord tones and the root bias are in hist too, so they affect which seven notes are
            // chosen.
            ordered.filter { hist[it] > 0 }.take(7).map { noteName(it, flats) }
        else emptyList()

        val pentaOffs = if (best.minor) listOf(0, 3, 5, 7, 10) else listOf(0, 2, 4, 7, 9)
        val pentaName = noteName(best.pc, flats) + (if (best.minor) " minor pentatonic" else " major pentatonic")
        val cagedShape = if (best.minor) "caged-pentatonic" else "major-scale"

        return SongAnalysis(
            tonicPc = best.pc, minor = best.minor, keyName = keyName,
            relativeName = relName, sure = confident,
            numerals = numerals, progression = loopOf(numerals), outsiders = nonDiatonic,
            form = form(song),
            soloScaleName = pentaName, soloScaleNotes = pentaOffs.map { noteName(best.pc + it, flats) },
            why = cagedShape, notesUsed = scaleNotes
        )
    }

    /** Roman-numeral label for a chord in the analysed key. */
    fun roman(c: ChordSymbol, tonic: Int, minorKey: Boolean): String {
        // Kept in 0..11; root C in D gives (0-2) → 10, bVII.
        val degree = (((c.rootPc - tonic) % 12) + 12) % 12
        val nums = listOf("I","bII","II","bIII","III","IV","#IV","V","bVI","VI","bVII","VII")
        val base = nums[degree]
        // Minor-ish chords get a lower-case numeral; the accidental prefix stays.
        val lower = if (c.quality.minorish) {
            val prefix = base.takeWhile { it == 'b' || it == '#' }
            // "bIII" becomes "biii". Locale.ROOT keeps the case mapping independent of the device
            // language.
            prefix + base.drop(prefix.length).lowercase(Locale.ROOT)
        } else base
        val mark = when (c.quality) {
            ChordSymbol.Quality.DIM -> "°"
            ChordSymbol.Quality.AUG -> "+"
            ChordSymbol.Quality.DOM7, ChordSymbol.Quality.MIN7 -> "7"
            ChordSymbol.Quality.MAJ7 -> "maj7"
            ChordSymbol.Quality.SUS -> "sus"
            else -> ""
        }
        return lower + mark
    }

    private fun loopOf(numerals: List<String?>): List<String> {
        val path = numerals.filterNotNull()
        val collapsed = mutableListOf<String>()
        // Drops consecutive repeats: I I V V becomes I V.
        for (n in path) if (collapsed.lastOrNull() != n) collapsed.add(n)
        if (collapsed.isEmpty()) return emptyList()
        // Finds the shortest period that repeats over the whole list, allowing a partial tail. It
        // needs at least two full cycles, so lists under 4 skip to the fallback.
        for (len in 2..minOf(8, collapsed.size / 2)) {
            if (collapsed.indices.all { collapsed[it] == collapsed[it % len] }) return collapsed.take(len)
        }
        return collapsed.distinct().take(8)
    }

    /**
     * Song parts. Uses the source's own section markers (verse/chorus/…)
     * when there are several; otherwise falls back to letter-labelled, 4-bar
     * phrases where identical phrases share a letter.
     */
    fun form(song: Song): List<String> {
        if (song.sections.size > 1) return song.sections.map { it.first }
        // The last phrase may be shorter than 4 bars.
        val phrases = song.bars.chunked(4)
        if (phrases.size < 2) return emptyList()
        val seen = mutableListOf<String>()
        return phrases.map { ph ->
            val sig = ph.joinToString("|") { b -> (b.chord ?: "") + ":" +
                b.beats.joinToString(",") { bt -> bt.notes.joinToString("+") { n -> "${n.string}.${n.fret}" } } }
            val id = seen.indexOf(sig)
            // Letters follow first appearance order.
            val letter = if (id >= 0) ('A' + id) else { seen.add(sig); ('A' + seen.size - 1) }
            letter.toString()
        }
    }

}
