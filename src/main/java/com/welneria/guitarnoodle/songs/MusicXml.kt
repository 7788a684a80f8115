/*
 * Turns MusicXML bytes, plain or zipped, into a ParsedSong plus a list of warnings. parse checks
 * for the zip signature and sends zipped input through unzip, which returns the score entry's
 * bytes. parseXml builds a DOM, requires a score-partwise root, picks one part and walks its
 * measures in document order. Divisions, time signature, transposition, tuning, capo and the first
 * tempo are running state carried across measures. Each measure becomes a RawMeasure of RawNotes
 * timed in quarter notes; notes without a usable string/fret pair are grouped by start and sent to
 * FretAssigner in one call, and the measures then become Bars of Beats inside a Song.
 */
package com.welneria.guitarnoodle.songs

import java.io.ByteArrayInputStream
import java.io.StringReader
import java.util.IdentityHashMap
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Reads MusicXML scores — uncompressed (<score-partwise>) and compressed (.mxl, a zip with a
 * META-INF/container.xml pointing at the real score). Notes without `<technical>` fret/string
 * tags get their frets from the assigner.
 */
object MusicXml {

    /**
     * id and source go straight into the resulting Song, and any SongParseException from the zip
     * or XML stage reaches the caller.
     */
    fun parse(bytes: ByteArray, id: String, source: String = "imported"): ParsedSong {
        val xmlBytes = if (looksZipped(bytes)) unzip(bytes) else bytes
        return parseXml(xmlBytes, id, source)
    }

    /**
     * Only the two-byte PK zip signature is checked, and input of four bytes or fewer is treated
     * as plain XML.
     */
    private fun looksZipped(b: ByteArray) =
        b.size > 4 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte()

    /// Finds the score XML inside a zip (.mxl): prefers the path named in META-INF/container.xml,
    /// otherwise any non-META-INF .xml entry.
    private fun unzip(bytes: ByteArray): ByteArray {
        // Insertion order is kept so the fallback search below finds the first matching entry in
        // archive order.
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            var total = 0
            var e = zin.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    // Guard against a zip bomb: cap the *uncompressed* total as it is read, before
                    // an entry is whole in memory.
                    val data = java.io.ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var n = zin.read(buf)
                    // read returns -1 at the end of the current entry, which ends this loop before
                    // nextEntry moves on.
                    while (n >= 0) {
                        total += n
                        if (total > 30_000_000) throw SongParseException("that compressed file is too large to open")
                        data.write(buf, 0, n)
                        n = zin.read(buf)
                    }
                    // A later entry with the same name replaces the earlier entry's bytes.
                    entries[e.name] = data.toByteArray()
                }
                e = zin.nextEntry
            }
        }
        val containerBytes = entries["META-INF/container.xml"]
        if (containerBytes != null) {
            // The container text is searched with a regex rather than parsed as XML, and only the
            // first full-path attribute counts; full-path="score.xml" yields score.xml.
            val path = Regex("full-path=\"([^\"]+)\"")
                .find(String(containerBytes, Charsets.UTF_8))?.groupValues?.get(1)
            // A container path that names no stored entry falls through to the generic search
            // instead of failing.
            if (path != null && entries.containsKey(path)) return entries[path]!!
        }
        // The fallback is the first .xml entry outside META-INF; if there is none, the archive is
        // rejected.
        return entries.entries.firstOrNull { (name, _) ->
            name.endsWith(".xml") && !name.startsWith("META-INF")
        }?.value ?: throw SongParseException("that .mxl file doesn't contain a score")
    }

    /**
     * Non-fatal problems collect in warnings and go back with the song, while fatal ones throw
     * SongParseException.
     */
    private fun parseXml(bytes: ByteArray, id: String, source: String): ParsedSong {
        val warnings = mutableListOf<ParseWarning>()

        // --- DOM parse, hardened against external entities / XXE -----------------------------
        val doc: Document = try {
            val dbf = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                isValidating = false
                isExpandEntityReferences = false
            }
            dbf.newDocumentBuilder().apply {
                setEntityResolver { _, _ -> InputSource(StringReader("")) }  // never fetch an external entity
            }.parse(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            // Any parser or IO failure becomes a user-facing message with at most 80 characters of
            // the underlying error text.
            throw SongParseException("that doesn't look like a MusicXML file (${e.message?.take(80)})")
        }
        val root = doc.documentElement
        // Only partwise scores are accepted; timewise gets its own message because it is still a
        // valid MusicXML root.
        if (root.tagName != "score-partwise") {
            if (root.tagName == "score-timewise")
                throw SongParseException("this MusicXML is the \"timewise\" kind, which isn't supported. Export it as \"partwise\" instead")
            throw SongParseException("that isn't a MusicXML score (it starts with <${root.tagName}>)")
        }

        // --- Header ---------------------------------------------------------------------------
        val title = root.child("work")?.child("work-title")?.text()?.takeIf { it.isNotBlank() }
            ?: root.child("movement-title")?.text()?.takeIf { it.isNotBlank() }
            ?: "Untitled"
        // Only the first creator whose type is composer counts, and a missing identification block
        // gives an empty composer.
        val composer = root.child("identification")?.children("creator")
            ?.firstOrNull { it.getAttribute("type") == "composer" }?.text() ?: ""

        // --- Part selection: the guitar part (has <technical>), else the first part -----------
        val parts = root.children("part")
        if (parts.isEmpty()) throw SongParseException("the score has no parts")
        // A part counts as guitar if any technical element at any depth has a fret child, so one
        // tabbed note is enough.
        val part = parts.firstOrNull { p -> p.descendants("technical").any { it.child("fret") != null } }
            ?: parts.first()
        // The warning appears whenever there is more than one part, even when the choice was
        // clear-cut.
        if (parts.size > 1) warnings += ParseWarning("score", "has ${parts.size} parts; using the guitar part (or the first)")

        // --- Walk the part's measures ---------------------------------------------------------
        val measures = mutableListOf<RawMeasure>()
        var tuningMidis: List<Int>? = null
        var capo = 0
        // Defaults for scores that never state them: 100 bpm, 4/4, one division per quarter and no
        // transposition.
        var bpm = 100
        var beats = 4
        var beatType = 4
        var divisions = 1
        var transposeC = 0
        // Once set, later tempo markings in the part are ignored, so only the first tempo found is
        // used.
        var sawTempo = false

        for (mEl in part.children("measure")) {
            val m = RawMeasure()
            // Reset to zero for every measure, so starts are relative to the measure and counted
            // in quarters because durations are divided by divisions.
            var cursor = 0.0   // absolute time in quarters
            // The start of the last non-chord note, which chord notes reuse.
            var lastStart = 0.0
            // The furthest point any note reached; forward and backup never raise it, so trailing
            // forward time does not lengthen the bar.
            var measureEnd = 0.0

            // Children are handled in document order, so a divisions or transpose change applies
            // only to notes after it.
            for (el in mEl.elements()) when (el.tagName) {
                "attributes" -> {
                    // Unreadable or non-positive divisions are ignored, which keeps the divisions
                    // used later above zero.
                    el.child("divisions")?.text()?.toIntOrNull()?.takeIf { it > 0 }?.let { divisions = it }
                    el.child("time")?.let { t ->
                        val b = t.child("beats")?.text()?.toIntOrNull()
                        val bt = t.child("beat-type")?.text()?.toIntOrNull()
                        // Both values must parse as integers; a value like 3+2 leaves the previous
                        // signature in force.
                        if (b != null && bt != null) {
                            beats = b
                            beatType = bt
                        }
                    }
                    // Chromatic plus twelve per octave-change: chromatic -2 with octave-change -1
                    // gives -14, which is added to every later pitch.
                    el.child("transpose")?.let { t ->
                        transposeC = (t.child("chromatic")?.text()?.toIntOrNull() ?: 0) +
                                12 * (t.child("octave-change")?.text()?.toIntOrNull() ?: 0)
                    }
                    el.child("staff-details")?.let { sd ->
                        val tuning = sd.children("staff-tuning").sortedBy { it.getAttribute("line").toIntOrNull() ?: 0 }
                        // Only six-string tunings replace the current one; any other count leaves
                        // it unchanged.
                        if (tuning.size == 6) {
                            // An unreadable string line drops the rest of <staff-details>, capo included.
                            val midis = tuning.map { st ->
                                val step = st.child("tuning-step")?.text() ?: return@let
                                val oct = st.child("tuning-octave")?.text()?.toIntOrNull() ?: return@let
                                val alter = st.child("tuning-alter")?.text()?.toIntOrNull() ?: 0
                                (NoteNames.toMidi("$step$oct") ?: return@let) + alter
                            }
                            if (midis.size == 6) tuningMidis = midis
                        }
                        // Capo is clamped to 0..12, so 15 becomes 12 and -1 becomes 0.
                        sd.child("capo")?.text()?.toIntOrNull()?.let { capo = it.coerceIn(0, 12) }
                    }
                }
                "forward" -> cursor += (el.child("duration")?.text()?.toDoubleOrNull() ?: 0.0) / divisions
                "backup" -> cursor -= (el.child("duration")?.text()?.toDoubleOrNull() ?: 0.0) / divisions
                "direction" -> {
                    // The sound element's tempo attribute is tried first, then the per-minute text
                    // of a metronome mark.
                    if (!sawTempo) {
                        val tempo = el.descendants("sound").mapNotNull { it.getAttribute("tempo").toDoubleOrNull() }.firstOrNull()
                            ?: el.descendants("per-minute").mapNotNull { it.text().toDoubleOrNull() }.firstOrNull()
                        if (tempo != null) {
                            // The tempo is truncated and then clamped: 92.7 becomes 92 and 400
                            // becomes 300.
                            bpm = tempo.toInt().coerceIn(20, 300)
                            sawTempo = true
                        }
                    }
                    // Only the first rehearsal mark in a measure becomes its section.
                    el.descendants("rehearsal").firstOrNull()?.text()?.takeIf { it.isNotBlank() }?.let {
                        if (m.section == null) m.section = it
                    }
                }
                // Repeats are ignored: the song plays straight through.
                "barline" -> if (el.child("repeat") != null) {
                    // measures.size counts finished measures, so the current measure's one-based
                    // label is size + 1.
                    warnings += ParseWarning("measure ${measures.size + 1}", "repeat signs ignored: the song plays straight through")
                }
                "harmony" -> if (m.chord == null) m.chord = chordSymbol(el)
                "note" -> {
                    val isChord = el.child("chord") != null
                    // Grace notes are skipped before the cursor moves, so they take no time.
                    if (el.child("grace") != null) { warnings += ParseWarning("measure ${measures.size + 1}", "skipped a grace note"); continue }
                    // The duration in quarters: with divisions 480, a duration of 240 gives 0.5.
                    val durQ = (el.child("duration")?.text()?.toDoubleOrNull() ?: 0.0) / divisions
                    // A chord note reuses the previous start and leaves the cursor alone, because
                    // the chord's first note already advanced it.
                    val startQ = if (isChord) lastStart else cursor
                    if (!isChord) {
                        lastStart = cursor
                        cursor += durQ
                        measureEnd = maxOf(measureEnd, cursor)
                    }
                    // Rests still take up time and are stored with midi 0 and no tab.
                    if (el.child("rest") != null) { m.notes += RawNote(startQ, durQ, 0, null, rest = true); continue }
                    val pitch = el.child("pitch")
                    val tech = el.child("notations")?.child("technical")
                    val string = tech?.child("string")?.text()?.toIntOrNull()
                    val fret = tech?.child("fret")?.text()?.toIntOrNull()
                    // MIDI is NoteNames.toMidi of step and octave, plus alter truncated to whole
                    // semitones, plus the current transposition; any missing piece gives null.
                    val midi = pitch?.let { p ->
                        val step = p.child("step")?.text() ?: return@let null
                        val oct = p.child("octave")?.text()?.toIntOrNull() ?: return@let null
                        val alter = p.child("alter")?.text()?.toDoubleOrNull()?.toInt() ?: 0
                        (NoteNames.toMidi("$step$oct") ?: return@let null) + alter + transposeC
                    }
                    // A string/fret pair is kept only when both parse and are in range; otherwise
                    // the note is left for the assigner.
                    val tab = if (string != null && fret != null && string in 1..6 && fret in 0..TabNote.MAX_FRET)
                        TabNote(string, fret) else null
                    // Tied notes: fold a continuation into the previous note of the same pitch.
                    val tieStop = el.children("tie").any { it.getAttribute("type") == "stop" }
                    // Ties match on the transposed MIDI value, searched in this measure first and
                    // then only in the previous measure.
                    if (midi != null && tieStop) {
                        val prev = m.notes.lastOrNull { it.midi == midi } ?: measures.lastOrNull()?.notes?.lastOrNull { it.midi == midi }
                        if (prev != null) {
                            // Extend the previous note's duration (it may live in the previous measure).
                            val target = if (m.notes.contains(prev)) m.notes else measures.last().notes
                            // RawNote is immutable, so it is replaced at its identity index by a
                            // copy that keeps the original start, string and fret.
                            val idx = target.indexOfLast { it === prev }
                            target[idx] = prev.copy(durQ = prev.durQ + durQ)
                            // The continuation is absorbed and adds no note of its own.
                            continue
                        }
                    }
                    // A note with a tab but no pitch is kept with midi 0; a note with neither is
                    // dropped.
                    if (midi == null && tab == null) { warnings += ParseWarning("measure ${measures.size + 1}", "skipped a note with no pitch"); continue }
                    m.notes += RawNote(startQ, durQ, midi ?: 0, tab, rest = false)
                }
            }
            // The furthest end reached by the notes, which can be shorter than the time signature.
            m.lengthQ = measureEnd
            measures += m
        }
        if (measures.isEmpty()) throw SongParseException("the score has no measures")

        // Without a six-string staff tuning in the part, Song.STANDARD_TUNING is used.
        val tuning = tuningMidis ?: Song.STANDARD_TUNING
        // The bar length in quarters: 6/8 gives 6*4/8 = 3.0, and 3/4 gives 3.0 too.
        val barLen = beats * 4.0 / beatType

        // --- Fret assignment for any note without a <technical> fret/string -------------------
        val allNotes = measures.flatMap { it.notes }
        val needAssign = allNotes.filter { !it.rest && it.tab == null }
        // Keyed by identity rather than equality, so two equal RawNotes each keep their own
        // assigned position.
        val assignedTabByNote = IdentityHashMap<RawNote, TabNote>()
        if (needAssign.isNotEmpty()) {
            // Assign per measure in start order, grouping notes that start together.
            val groups = measures.flatMap { m ->
                m.notes.filter { !it.rest && it.tab == null }
                    .groupBy { it.startQ }.toSortedMap().values.toList()
            }
            // A single call covers the whole part in order, and results is read back by the same
            // group and note indices.
            val results = FretAssigner.assign(groups.map { g -> g.map { it.midi } }, tuning, capo)
            groups.forEachIndexed { i, g -> g.forEachIndexed { j, n -> assignedTabByNote[n] = results[i][j] } }
        }

        // --- Build bars ------------------------------------------------------------------------
        val bars = measures.map { m ->
            val byStart = m.notes.groupBy { it.startQ }.toSortedMap()
            // Each distinct start becomes one Beat whose length is the longest note starting
            // there, with a floor of 0.0625 quarters.
            val beatsList = byStart.map { (start, notes) ->
                val strings = notes.filter { !it.rest }.mapNotNull { it.tab ?: assignedTabByNote[it] }
                    .distinctBy { it.string }.sortedBy { it.string }
                Beat(start, notes.maxOf { it.durQ }.coerceAtLeast(0.0625), strings)
            }
            // An empty measure becomes one silent beat spanning the bar, and a bar's length is the
            // larger of the time signature and the notes' reach.
            Bar(beatsList.ifEmpty { listOf(Beat(0.0, barLen, emptyList())) }, m.chord, m.section, maxOf(barLen, m.lengthQ))
        }

        val song = Song(id, title, composer, bpm, tuning, capo, beats, beatType,
            bars, license = "", source = source)
        if (!song.hasNotes) throw SongParseException("the score has no notes")
        return ParsedSong(song, warnings)
    }

    /// "Em", "F#m7" from a <harmony> element.
    private fun chordSymbol(h: Element): String? {
        // Returning null here leaves the measure's chord slot open, so a later harmony in the same
        // measure can still fill it.
        val root = h.child("root") ?: return null
        val step = root.child("root-step")?.text() ?: return null
        // alter only sets the accidental's sign: any positive value gives # and any negative value
        // gives b, so a double sharp still prints a single #.
        val alter = root.child("root-alter")?.text()?.toDoubleOrNull()?.toInt() ?: 0
        val acc = if (alter > 0) "#" else if (alter < 0) "b" else ""
        val kind = h.child("kind")
        // A non-empty text attribute on kind wins; otherwise the kind value maps to a suffix and
        // unknown kinds give a bare root. Step F, alter 1 and kind minor-seventh give F#m7.
        val kindText = kind?.getAttribute("text")?.takeIf { it.isNotEmpty() }
            ?: when (kind?.text()) {
                "major" -> ""; "minor" -> "m"; "dominant" -> "7"; "major-seventh" -> "maj7"
                "minor-seventh" -> "m7"; "suspended-fourth" -> "sus4"; "suspended-second" -> "sus2"
                "diminished" -> "dim"; "augmented" -> "aug"; "power" -> "5"
                "major-sixth" -> "6"; "minor-sixth" -> "m6"; "dominant-ninth" -> "9"
                else -> ""
            }
        return "$step$acc$kindText"
    }

    // --- tiny DOM helpers ------------------------------------------------------------------

    private fun Element.elements(): List<Element> = (0 until childNodes.length)
        .map { childNodes.item(it) }.filter { it.nodeType == Node.ELEMENT_NODE }.map { it as Element }

    /**
     * Only direct element children are searched, unlike descendants.
     */
    private fun Element.child(name: String): Element? = elements().firstOrNull { it.tagName == name }

    private fun Element.children(name: String): List<Element> = elements().filter { it.tagName == name }

    private fun Element.descendants(name: String): List<Element> {
        // getElementsByTagName searches the whole subtree in document order, so it matches nested
        // elements at any depth.
        val nl = getElementsByTagName(name)
        return (0 until nl.length).map { nl.item(it) as Element }
    }

    /**
     * The trimmed text of the whole subtree, or empty when there is none.
     */
    private fun Element.text(): String = textContent?.trim().orEmpty()
}
