package com.welneria.guitarnoodle.songs

/**
 * Reads classic Guitar Pro files (versions 3, 4 and 5). One reader handles all
 * three: the differences are decided by the version string, never guessed any
 * other way.
 *
 * GP6 and GP7 files (BCFZ, BCFS or zip) are refused with a pointer to MusicXML
 * export, and so is anything that isn't a Guitar Pro file at all.
 *
 * The reader skips what it doesn't display (lyrics, dynamics, bends, slides)
 * but it has to read it in order: one wrong field and every byte after it is
 * wrong too. It stops there rather than reading on, and says roughly where it
 * gave up.
 */
object GuitarPro {

    /** One track of a Guitar Pro file. */
    data class TrackInfo(
        val index: Int,
        val name: String,
        val strings: Int,
        val percussion: Boolean,
    ) {
        /** Only 6-string, non-percussion tracks can be shown as tab. */
        val playable: Boolean get() = !percussion && strings == 6
    }

    /** The tracks a file contains, for choosing which to show as tab. */
    fun listTracks(bytes: ByteArray): List<TrackInfo> {
        val file = read(bytes)
        return file.tracks.mapIndexed { index, track ->
            TrackInfo(index, track.name.ifBlank { "Track ${index + 1}" },
                track.strings, track.percussion)
        }
    }

    /**
     * Turns a file into tab. [trackIndex] picks which track (an index into
     * [listTracks]); when null the first 6-string guitar track is used.
     */
    fun parse(
        bytes: ByteArray,
        id: String,
        trackIndex: Int? = null,
        source: String = "imported",
    ): ParsedSong {
        val file = read(bytes)
        val warnings = file.warnings.toMutableList()

        val picked = trackIndex
            ?: file.tracks.indexOfFirst { !it.percussion && it.strings == 6 }
        if (picked < 0) {
            val found = file.tracks.joinToString {
                val name = it.name.ifBlank { "track" }
                val kind = if (it.percussion) "drums" else "${it.strings} strings"
                "$name ($kind)"
            }
            throw SongParseException("no 6-string guitar track found. This file has: $found")
        }
        // Catches an index past the last track.
        val track = file.tracks.getOrNull(picked)
            ?: throw SongParseException("that file has no track number ${picked + 1}")
        if (track.percussion) {
            throw SongParseException(
                "track \"${track.name}\" is a drum track, which can't be shown as tab")
        }
        if (track.strings != 6) {
            throw SongParseException(
                "track \"${track.name}\" has ${track.strings} strings; only 6-string guitar tracks are supported")
        }
        if (trackIndex == null) {
            val guitars = file.tracks.count { !it.percussion }
            // Warns only when the track was chosen automatically and more than one non-drum track
            // exists.
            if (guitars > 1) warnings.add(ParseWarning("file", "has ${file.tracks.size} tracks; showing \"" +
                (track.name.ifBlank { "track ${picked + 1}" }) + "\""))
        }

        if (file.tiedNotes[picked] > 0) warnings.add(ParseWarning("file", "${file.tiedNotes[picked]} tied notes are shown as one note"))
        val octaveSkipped =
            file.measures[picked].sumOf { bar -> bar.sumOf { beat -> beat.notes.count { it.fret > TabNote.MAX_FRET } } }
        if (octaveSkipped > 0) warnings.add(ParseWarning("file", "$octaveSkipped notes above fret 30 were skipped"))
        if (file.deadNotes[picked] > 0) warnings.add(ParseWarning("file", "${file.deadNotes[picked]} muted (x) notes were skipped"))

        // Measures were read for every track; turn the chosen track's into bars.
        val bars = file.headers.mapIndexed { i, header ->
            val baseQuarters = 4.0 * header.num / header.den
            val beats = file.measures[picked][i].map { raw ->
                Beat(
                    startQ = raw.startQ,
                    durQ = raw.durQ,
                    notes = raw.notes
                        .filter { it.fret <= TabNote.MAX_FRET }
                        .map { TabNote(it.string, it.fret) }
                        .sortedBy { it.string },
                )
            }.ifEmpty { listOf(Beat(0.0, baseQuarters, emptyList())) }
            // Width is what the measure needs when that exceeds the time
            // signature. Whichever is larger wins.
            val beatEnd = beats.maxOfOrNull { it.startQ + it.durQ } ?: 0.0
            Bar(
                beats = beats,
                chord = file.measures[picked][i].map { it.chord }.firstOrNull { !it.isNullOrBlank() },
                section = header.marker,
                lengthQ = maxOf(baseQuarters, beatEnd),
            )
        }

        if (file.headers.any { it.repeatOpen || it.repeatClose > 0 }) {
            warnings.add(ParseWarning("file", "repeat signs ignored: the song plays straight through"))
        }

        val song = Song(
            id = id,
            title = file.title.ifBlank { "Untitled" },
            artist = file.artist,
            tempo = file.tempo.coerceIn(20, 300),
            tuning = track.tuning.reversed(),
            capo = track.capo.coerceIn(0, 12),
            timeNum = file.headers.first().num,
            timeDen = file.headers.first().den,
            bars = bars,
            "",
            source = source,
        )
        if (!song.hasNotes) throw SongParseException("that track has no notes")
        return ParsedSong(song, warnings)
    }

    private fun read(bytes: ByteArray): GpFile {
        // Anything shorter cannot hold the version field and the song header, and it guarantees
        // the 4-byte check below.
        if (bytes.size < 40) throw SongParseException("that file is too small to be a Guitar Pro song")
        if (bytes.size > 20_000_000) throw SongParseException("that file is too large to open")

        val head = String(bytes, 0, 4, Charsets.ISO_8859_1)
        if (head == "BCFZ" || head == "BCFS" || head.startsWith("PK")) {
            throw SongParseException(
                "Guitar Pro 6 and 7 files (.gpx, .gp) aren't supported yet. " +
                    "In Guitar Pro use File > Export > MusicXML, or save as .gp5")
        }
        val b = Bytes(bytes)
        val version = b.byteSizeString(30)
        val match = Regex("FICHIER GUITAR PRO v(\\d)\\.(\\d)(\\d)").find(version)
            ?: throw SongParseException(
                if (version.startsWith("CLIPBOARD")) "that's a Guitar Pro clipboard file, not a song"
                else "that doesn't look like a Guitar Pro file",
            )
        // Each group matches a single digit, so "v5.10" becomes minor 1, patch 0.
        val v = Version(match.groupValues[1].toInt(), match.groupValues[2].toInt(),
            match.groupValues[3].toInt())
        if (v.major < 3 || v.major >= 6) {
            throw SongParseException(
                "Guitar Pro ${v.major} files aren't supported. " +
                    "Save it as .gp5 or export MusicXML")
        }
        return try {
            Reader(b, v).readFile()
        } catch (e: SongParseException) {
            throw e
        } catch (e: RuntimeException) {
            // b.position is where reading stopped, since every read advances it.
            throw SongParseException(
                "this Guitar Pro file uses something we can't read yet " +
                    "(${e.javaClass.simpleName} near byte ${b.position})")
        }
    }

    // --- Little-endian reader with bounds checks -------------------------------

    /** All integers are little-endian. Every read checks the bounds: a damaged
     * file says so in plain words instead of throwing an array exception. */
    private class Bytes(private val data: ByteArray) {
        var position = 0

        private fun need(n: Int) {
            // A negative n is rejected as well as one that runs past the end.
            if (n < 0 || position + n > data.size) {
                throw SongParseException("the file ended unexpectedly (it may be damaged or cut off)")
            }
        }

        fun skip(n: Int) { need(n); position += n }

        fun readUnsignedByte(): Int { need(1); return data[position++].toInt() and 0xff }
        fun readSignedByte(): Int { need(1); return data[position++].toInt() }
        fun bool(): Boolean = readUnsignedByte() != 0

        fun readShort(): Int {
            need(2)
            val v = (data[position].toInt() and 0xff) or
                    (data[position + 1].toInt() and 0xff shl 8)
            position += 2
            // toShort sign-extends, so 0xFFFF reads as -1.
            return v.toShort().toInt()
        }

        fun readInt(): Int {
            need(4)
            val v = (data[position].toInt() and 0xff) or
                    (data[position + 1].toInt() and 0xff shl 8) or
                    (data[position + 2].toInt() and 0xff shl 16) or
                    (data[position + 3].toInt() shl 24)
            position += 4
            return v
        }

        fun atEnd(): Boolean = position >= data.size

        /** A length byte, then a fixed-size field read at most that long. */
        fun byteSizeString(fixedSize: Int): String {
            val len = readUnsignedByte()
            need(fixedSize)
            // The full fixedSize bytes are always consumed, even when the stated length is
            // shorter. Only the first min(len, fixedSize) bytes become text.
            return String(data, position, minOf(len, fixedSize), Charsets.ISO_8859_1)
                .also { position += fixedSize }
        }

        /** A four-byte length, then the text. */
        fun intSizeString(): String {
            val len = readInt()
            // The length is checked before need(), so a huge or negative value gets its own
            // message.
            if (len < 0 || len > 1_000_000) throw SongParseException("the file looks damaged (a text field claims $len bytes)")
            need(len)
            val s = String(data, position, len, Charsets.ISO_8859_1)
            position += len
            return s
        }

        /** A four-byte length that counts one leading byte, then the text. */
        fun intByteSizeString(): String {
            val len = readInt()
            if (len < 0 || len > 1_000_000) throw SongParseException("the file looks damaged (a text field claims $len bytes)")
            // The length counts the leading length byte, so the fixed field is len - 1 bytes. A
            // length of 0 still consumes that one byte: 4 + 1 bytes in all.
            return byteSizeString(maxOf(len - 1, 0))
        }
    }

    // --- Parsed structures ------------------------------------------------------

    private class GpFile(
        val title: String,
        val artist: String,
        val tempo: Int,
        val headers: List<Header>,
        val tracks: List<RawTrack>,
        val measures: List<List<List<RawBeat>>>, // [track][measure][beat]
        val warnings: List<ParseWarning>,
        val tiedNotes: IntArray, // per track
        val deadNotes: IntArray,
    )

    private class Header(
        val num: Int,
        val den: Int,
        val marker: String?,
        val repeatOpen: Boolean,
        val repeatClose: Int,
    )

    private class RawTrack(
        val name: String,
        val strings: Int,
        val tuning: List<Int>,
        val capo: Int,
        val percussion: Boolean,
    )

    private class RawBeat(
        val startQ: Double,
        val durQ: Double,
        val notes: List<RawNote>,
        val chord: String?,
    )

    private class RawNote(val string: Int, val fret: Int)

    /** Walks the file in order. The reading offset lives in [Bytes], so that on
     * a damaged file the error can say roughly where it gave up. */
    private class Reader(private val b: Bytes, private val v: Version) {
        private val warnings = mutableListOf<ParseWarning>()
        // Counted per track (at most 64), so the warnings speak of the shown track only.
        private val tied = IntArray(64)
        private val dead = IntArray(64)
        private var current = 0

        fun readFile(): GpFile {
            val title = b.intByteSizeString()
            b.intByteSizeString() // subtitle
            val artist = b.intByteSizeString()
            b.intByteSizeString() // album
            b.intByteSizeString() // words by
            if (v.major >= 5) b.intByteSizeString() // music
            b.intByteSizeString() // copyright
            b.intByteSizeString() // tab by
            b.intByteSizeString() // instructions
            // A negative count reads no comments.
            val comments = b.readInt().coerceIn(0, 10_000)
            repeat(comments) { b.intByteSizeString() }

            var tempo: Int
            if (v.major >= 5) {
                skipLyrics()
                // Only in versions above 5.0.0
                if (v.above(5, 0, 0)) {
                    // These fields are read only to keep the offset aligned. Their values are not
                    // kept.
                    b.readInt(); b.readInt()
                    repeat(11) { b.readSignedByte() }
                }
                b.readInt()
                b.readInt()
                repeat(4) { b.readInt() }
                b.readInt()
                b.readShort()
                repeat(10) { b.intByteSizeString() }
                b.intByteSizeString()    // tempo name
                tempo = b.readInt()
                if (v.above(5, 0, 0)) b.bool()
                b.readSignedByte()
                b.readInt()
            } else {
                b.bool() // triplet feel
                if (v.major >= 4) skipLyrics()
                tempo = b.readInt()
                b.readInt() // key
                if (v.major >= 4) b.readSignedByte() // octave
            }
            // 64 channels of 12 bytes each (4 + 8): 768 bytes.
            repeat(64) { b.readInt(); b.skip(8) } // midi channels
            if (v.major >= 5) {
                // 19 shorts make 38 bytes.
                repeat(19) { b.readShort() } // directions signs, 38 bytes
                b.readInt() // master reverb
            }
            val measureCount = b.readInt()
            val trackCount = b.readInt()
            // Counts are bounded before any loop runs on them, so a damaged header fails fast.
            if (measureCount !in 1..10_000) throw SongParseException("the file says it has $measureCount measures, which looks wrong")
            if (trackCount !in 1..64) throw SongParseException("the file says it has $trackCount tracks, which looks wrong")

            // Measure headers: each may take its time signature from the one before
            val headers = mutableListOf<Header>()
            for (i in 0 until measureCount) headers.add(readHeader(headers.lastOrNull(), i + 1))
            val tracks = (0 until trackCount).map { readTrack(it + 1) }
            // 5.0.0 has two bytes here, and later v5 files have one.
            if (v.major >= 5) b.skip(if (v.exactly(5, 0, 0)) 2 else 1)

            // Measures are stored measure by measure, and within a measure
            // track by track.
            val measures = tracks.map { mutableListOf<List<RawBeat>>() }
            for (header in headers) {
                for ((t, track) in tracks.withIndex()) {
                    current = t
                    measures[t].add(readMeasure(track.strings))
                }
            }
            return GpFile(title, artist, tempo, headers, tracks, measures, warnings, tied, dead)
        }

        private fun skipLyrics() {
            b.readInt() // first lyric track
            repeat(5) { b.readInt(); b.intSizeString() }
        }

        private fun readHeader(prev: Header?, number: Int): Header {
            // Every v5 header except the first is preceded by one extra byte.
            if (v.major >= 5 && prev != null) b.skip(1) // one unknown byte between measures
            val flags = b.readUnsignedByte()
            // A header without 0x01 or 0x02 inherits that part from the previous measure. Measure
            // 1 has nothing to inherit.
            val num = if (flags and 0x01 != 0) b.readSignedByte()
                else prev?.num ?: throw SongParseException("measure 1 has no time signature")
            val den = if (flags and 0x02 != 0) b.readSignedByte()
                else prev?.den ?: throw SongParseException("measure 1 has no time signature")
            // The denominator must be a power of two from 1 to 32, and the numerator from 1 to 32.
            if (num !in 1..32 || den !in listOf(1, 2, 4, 8, 16, 32)) {
                throw SongParseException("measure $number has an odd time signature ($num/$den)")
            }
            val repeatOpen = flags and 0x04 != 0
            // -1 when the measure has no closing repeat.
            val repeatClose = if (flags and 0x08 != 0) b.readSignedByte() else -1
            // Before v5 the alternate-ending byte comes here. In v5 it follows the chord fields,
            // as shown below.
            if (v.major < 5 && flags and 0x10 != 0) b.readUnsignedByte() // alternate ending
            var marker: String? = null
            if (flags and 0x20 != 0) {
                val text = b.intByteSizeString()
                if (text.isNotBlank()) marker = text
                b.skip(4) // marker color
            }
            if (flags and 0x40 != 0) {
                b.readSignedByte() // root
                b.readSignedByte() // type
            }
            if (v.major >= 5) {
                if (flags and 0x10 != 0) b.readUnsignedByte() // alternate ending
                // In v5, when the time signature changes (0x01 or 0x02), four more bytes follow.
                if (flags and 0x03 != 0) repeat(4) { b.readUnsignedByte() }
                // When there is no alternate ending, v5 stores one byte in its place.
                if (flags and 0x10 == 0) b.skip(1)
                b.readUnsignedByte() // triplet feel
            }
            return Header(num, den, marker, repeatOpen, repeatClose)
        }

        private fun readTrack(number: Int): RawTrack {
            // In v5 one byte comes before the first track, and before every track when the version
            // is exactly 5.0.0.
            if (v.major >= 5 && (number == 1 || v.exactly(5, 0, 0))) b.skip(1)
            val flags = b.readUnsignedByte()
            val name = b.byteSizeString(40).trim()
            val strings = b.readInt()
            if (strings !in 0..12) throw SongParseException("a track claims $strings strings, which looks wrong")
            // Seven tuning values are always stored. Only the first `strings` are kept, but all
            // seven must be read.
            val tuning = (0 until 7).map { b.readInt() }.take(strings)
            b.readInt() // port
            b.readInt() // channel
            b.readInt() // channel (effects)
            b.readInt() // frets
            val capo = b.readInt()
            b.skip(4)   // track color
            if (v.major >= 5) {
                b.readShort()
                b.readUnsignedByte()
                b.readUnsignedByte()
                b.readUnsignedByte()
                b.readInt()
                b.readInt()
                b.readInt()
                b.skip(12)
                b.readInt()
                b.readInt()
                b.readInt()
                if (v.exactly(5, 0, 0)) {
                    b.readShort()
                    b.skip(1)
                } else b.readInt()
                if (v.above(5, 0, 0)) {
                    repeat(4) { b.readSignedByte() }
                    b.intByteSizeString()
                    b.intByteSizeString()
                }
            }
            return RawTrack(name, strings, tuning, capo, flags and 0x01 != 0)
        }

        private fun readMeasure(strings: Int): List<RawBeat> {
            // Version 5 stores two voices per measure; older files store one.
            val raw = mutableListOf<RawBeat>()
            repeat(if (v.major >= 5) 2 else 1) {
                val beats = b.readInt()
                if (beats !in 0..2_000) throw SongParseException("a measure claims $beats beats, which looks wrong")
                // Each voice restarts at time 0, so both voices share the measure's timeline.
                var start = 0.0
                repeat(beats) {
                    val (beat, duration) = readBeat(start, strings)
                    if (beat != null) raw.add(beat)
                    start += duration
                }
            }
            // Guards the final measure, where the file may end before this byte.
            if (v.major >= 5 && !b.atEnd()) b.readUnsignedByte() // line break

            // v5 voices overlap: merge beats that start at the same moment.
            return raw.groupBy { it.startQ }.toSortedMap().map { (start, beats) ->
                RawBeat(
                    startQ = start,
                    durQ = beats.maxOf { it.durQ },
                    notes = beats.flatMap { it.notes }.distinctBy { it.string },
                    chord = beats.map { it.chord }.firstOrNull { it != null },
                )
            }
        }

        /** Returns the beat (null for an empty beat) and its duration in
         * quarters. Rests still move the time: that is how timing stays right. */
        private fun readBeat(start: Double, strings: Int): Pair<RawBeat?, Double> {
            val flags = b.readUnsignedByte()
            // Status defaults to 1 (a normal beat) when the byte is absent.
            val status = if (flags and 0x40 != 0) b.readUnsignedByte() else 1
            // The stored byte is a power-of-two exponent. Adding 2 and clamping to 0..6 gives the
            // divisor, so -2 is a whole note (4.0 quarters), 0 is a quarter (1.0), 1 is an eighth
            // (0.5) and 6 or more is a sixty-fourth (0.0625).
            var dur = 4.0 / (1 shl (b.readSignedByte() + 2).coerceIn(0, 6))
            if (flags and 0x01 != 0) dur *= 1.5
            if (flags and 0x20 != 0) {
                val play = b.readInt()
                // Maps a tuplet's played count to the count it stands in for: 3 in the time of 2,
                // 5 to 7 in the time of 4, 9 to 13 in the time of 8. Any other count maps to
                // itself, so the duration is unchanged. For example, an eighth in a triplet
                // becomes 0.5 * 2 / 3, about 0.333 quarters.
                val times = when (play) {
                    3 -> 2; 5, 6, 7 -> 4; in 9..13 -> 8; else -> play
                }
                if (play > 0 && times > 0) dur *= times.toDouble() / play
            }
            var chord: String? = null
            if (flags and 0x02 != 0) chord = readChord()
            if (flags and 0x04 != 0) b.intByteSizeString() // text
            if (flags and 0x08 != 0) readBeatEffects()
            if (flags and 0x10 != 0) readMixTableChange()
            val notes = readNotes(strings)
            if (v.major >= 5) {
                val division = b.readShort()
                // Flag 0x0800 adds one more byte.
                if (division and 0x0800 != 0) b.readUnsignedByte()
            }
            return when (status) {
                // An empty beat returns 0.0 so it takes no time. A rest returns its full duration.
                0 -> null to 0.0          // empty beat
                2 -> RawBeat(start, dur, emptyList(), chord) to dur // rest
                else -> RawBeat(start, dur, notes, chord) to dur
            }
        }

        private fun readNotes(strings: Int): List<RawNote> {
            // String 1 is the highest bit used (0x40). Only the first seven
            // strings can be written.
            val flags = b.readUnsignedByte()
            val notes = mutableListOf<RawNote>()
            for (string in 1..minOf(strings, 7)) {
                // shl binds looser than minus, so this is 1 shl (7 - string): string 1 tests 0x40,
                // string 6 tests 0x02 and string 7 tests 0x01.
                if (flags and (1 shl 7 - string) != 0) {
                    val note = readNote(string)
                    if (note != null) notes.add(note)
                }
            }
            return notes
        }

        private fun readNote(string: Int): RawNote? {
            val flags = b.readUnsignedByte()
            // The 0x20 flag controls two bytes: the status byte here and the fret byte below. Both
            // must be read in this order.
            val status = if (flags and 0x20 != 0) b.readUnsignedByte() else 1
            if (v.major < 5) {
                // Before v5, flag 0x01 adds two bytes here. In v5 the same flag adds eight bytes
                // below.
                if (flags and 0x01 != 0) {
                    b.readSignedByte()
                    b.readSignedByte()
                }
            }
            if (flags and 0x10 != 0) b.readSignedByte() // dynamic
            val fret = if (flags and 0x20 != 0) b.readSignedByte() else 0
            if (flags and 0x80 != 0) {
                b.readSignedByte() // left-hand finger
                b.readSignedByte() // right-hand finger
            }
            if (v.major >= 5) {
                if (flags and 0x01 != 0) b.skip(8)
                b.readUnsignedByte()
            }
            if (flags and 0x08 != 0) readNoteEffects()
            return when (status) {
                2 -> { tied[current]++; null }     // tie: the earlier note carries the length
                3 -> { dead[current]++; null }     // x: a percussive mute
                else -> RawNote(string, fret.coerceIn(0, 99))
            }
        }

        private fun readNoteEffects() {
            // v3 stores one effect flags byte. v4 and later store two.
            if (v.major == 3) {
                val flags1 = b.readUnsignedByte()
                if (flags1 and 0x01 != 0) readBend()
                if (flags1 and 0x10 != 0) readGrace()
            } else {
                val flags1 = b.readSignedByte()
                val flags2 = b.readSignedByte()
                if (flags1 and 0x01 != 0) readBend()
                if (flags1 and 0x10 != 0) readGrace()
                if (flags2 and 0x04 != 0) b.readSignedByte()   // tremolo picking
                if (flags2 and 0x08 != 0) b.readSignedByte()   // slide
                if (flags2 and 0x10 != 0) {                    // artificial harmonic
                    val kind = b.readSignedByte()
                    // In v4 a harmonic is one byte. In v5, kinds 2 and 3 add bytes.
                    if (v.major >= 5) when (kind) {
                        2 -> b.skip(3)
                        3 -> b.skip(1)
                        else -> Unit
                    }
                }
                if (flags2 and 0x20 != 0) { b.readSignedByte(); b.readSignedByte() } // trill
            }
        }

        private fun readBend() {
            b.readSignedByte() // bend type
            b.readInt()        // bend value
            val points = b.readInt()
            if (points !in 0..100) throw SongParseException("a bend claims $points points, which looks wrong")
            // Each point is 9 bytes: two ints and a bool.
            repeat(points) { b.readInt(); b.readInt(); b.bool() }
        }

        private fun readGrace() {
            // Fret, dynamic, transition, duration, and the v5 flags byte
            b.skip(if (v.major >= 5) 5 else 4)
        }

        private fun readBeatEffects() {
            if (v.major == 3) {
                val flags = b.readUnsignedByte()
                if (flags and 0x20 != 0) { b.readUnsignedByte(); b.readInt() } // tremolo bar
                if (flags and 0x40 != 0) { b.readSignedByte(); b.readSignedByte() } // stroke
            } else {
                val flags1 = b.readSignedByte()
                val flags2 = b.readSignedByte()
                if (flags1 and 0x20 != 0) b.readSignedByte() // tremolo bar type
                if (flags2 and 0x04 != 0) readBend()
                if (flags1 and 0x40 != 0) { b.readSignedByte(); b.readSignedByte() } // stroke
                if (flags2 and 0x02 != 0) b.readSignedByte() // pick stroke
            }
        }

        private fun readMixTableChange() {
            val values = IntArray(6)
            val wah: Int
            if (v.major >= 5) {
                b.readSignedByte() // instrument
                b.readInt(); b.readInt(); b.readInt()
                if (v.exactly(5, 0, 0)) { b.readShort(); b.skip(1); b.skip(1) }
                else b.readInt()
                for (i in 0 until 6) values[i] = b.readSignedByte()
                b.intByteSizeString()
                wah = b.readInt()
            } else {
                b.readSignedByte() // instrument
                for (i in 0 until 6) values[i] = b.readSignedByte()
                wah = b.readInt()
            }
            // a duration for each value that is set
            for (i in 0 until 6) if (values[i] >= 0) b.readSignedByte()
            if (wah >= 0) {
                b.readSignedByte()
                if (v.above(5, 0, 0)) b.bool()
            }
            if (v.major >= 4) b.readSignedByte()
            if (v.major >= 5) {
                b.readSignedByte()
                if (v.above(5, 0, 0)) { b.intByteSizeString(); b.intByteSizeString() }
            }
        }

        private fun readChord(): String {
            // false means a simple chord, true a diagram chord.
            if (!b.bool()) {
                // Simple chord: a name, then six optional values
                val name = b.intByteSizeString()
                // A nonzero int means six more ints follow.
                if (b.readInt() != 0) repeat(6) { b.readInt() }
                return name
            }

            // Diagram chord. Only the name is kept; the rest of the shape is
            // skipped.
            if (v.major == 3) {
                b.bool()
                b.skip(3)
                repeat(5) { b.readInt() }
                b.bool()
                // The name field is always 22 bytes, whatever its stated length.
                val name = b.byteSizeString(22)
                repeat(4) { b.readInt() }
                repeat(6) { b.readInt() }
                b.readInt()
                repeat(6) { b.readInt() }
                repeat(7) { b.bool() }
                b.skip(1)
                return name
            }

            b.bool()
            b.skip(3)
            b.readUnsignedByte()
            b.readUnsignedByte()
            b.readUnsignedByte()
            b.readInt()
            b.readInt()
            b.bool()
            val name = b.byteSizeString(22)
            repeat(3) { b.readUnsignedByte() }
            b.readInt()
            repeat(7) { b.readInt() }
            b.readUnsignedByte()
            repeat(15) { b.readUnsignedByte() }
            repeat(7) { b.bool() }
            b.skip(1)
            repeat(7) { b.readSignedByte() }
            b.bool()
            return name
        }
    }

    private class Version(val major: Int, val minor: Int, val patch: Int) {
        /**
         * Each part is one digit from the version regex, so "v5.10" gives 5, 1, 0 and code 50100,
         * which is above(5, 0, 0).
         */
        private val code get() = major * 10_000 + minor * 100 + patch
        fun above(major: Int, minor: Int, patch: Int) =
            code > major * 10_000 + minor * 100 + patch
        fun exactly(major: Int, minor: Int, patch: Int) =
            code == major * 10_000 + minor * 100 + patch
    }
}
