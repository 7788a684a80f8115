package com.welneria.guitarnoodle.songs

import java.util.zip.ZipInputStream

/**
 * Reads a song file the user opened, decides what format it's in, and turns it
 * into a [ParsedSong].
 *
 * Format detection looks at the first bytes of the file together with its
 * extension: Guitar Pro 3/4/5 headers or extensions mean Guitar Pro, a zip or
 * XML means MusicXML (unless the zip is a Guitar Pro 7 container), and
 * AlphaTex extensions or AlphaTex-looking text mean AlphaTex.
 */
object SongImporter {

  /** Largest file [parse] accepts. */
  const val MAX_BYTES = 20_000_000

  enum class Format(val label: String) {
    ALPHATEX("AlphaTex"),
    MUSICXML("MusicXML"),
    GUITAR_PRO("Guitar Pro"),
  }

  /**
   * Parses [bytes] (the contents of the file named [fileName]), tagging the result
   * with [id].
   *
   * @param trackIndex Guitar Pro only: which instrument track to import.
   * @throws SongParseException with a user-facing reason when the file is
   *   empty, too large, of an unsupported kind or unrecognised.
   */
  fun parse(fileName: String, bytes: ByteArray, id: String, trackIndex: Int? = null): ParsedSong {
    if (bytes.isEmpty()) throw SongParseException("that file is empty")
    // Empty and oversized files are rejected before detection reads up to 64 bytes.
    if (bytes.size > MAX_BYTES) throw SongParseException("that file is too large (over 20 MB)")

    val format = detect(fileName, bytes)

    val parsed = when (format) {
      Format.GUITAR_PRO -> GuitarPro.parse(bytes, id, trackIndex)
      Format.MUSICXML -> MusicXml.parse(bytes, id)
      Format.ALPHATEX -> AlphaTex.parse(decodeText(bytes), id)
    }

    // fall back to the filename for the title when the file itself didn't have one
    val title = parsed.song.title.takeIf { it != "Untitled" }
      ?: fileName.substringBeforeLast('.').replace('_', ' ').replace('-', ' ').trim()
        .ifBlank { "Untitled" }

    // For example, "blue_moon-live.gp5" with no title inside becomes "blue moon live", while a
    // file named ".gp5" keeps "Untitled".
    return parsed.copy(song = parsed.song.copy(title = title))
  }

  /** Guesses the format from the file's first bytes and its extension. */
  fun detect(fileName: String, bytes: ByteArray): Format {
    // This is empty when the name has no dot, and lowercased so ".GP5" matches.
    val ext = fileName.substringAfterLast('.', "").lowercase()
    // only the first 64 bytes are needed for detection
    val head = String(bytes, 0, bytes.size.coerceAtMost(64), Charsets.ISO_8859_1)
    // The untrimmed head is still used for the binary signatures, which must sit at the very
    // start.
    val headTrim = head.trimStart('\uFEFF', ' ', '\n', '\r', '\t')

    return when {
      // Guitar Pro 3/4/5 files
      head.contains("FICHIER GUITAR PRO") || head.contains("CLIPBOARD GUITAR PRO") ||
        ext in setOf("gp3", "gp4", "gp5") -> Format.GUITAR_PRO

      head.startsWith("BCF") || ext == "gpx" -> throw SongParseException(
        "Guitar Pro 6 and 7 files (.gpx) aren't supported yet. " +
          "In Guitar Pro use File > Export > MusicXML, or save as .gp5",
      )

      // GP7's container is a zip too, so look inside before calling it MXL
      head.startsWith("PK") -> when {
        // The extension alone is enough to reject a .gp file; any other zip is scanned entry by
        // entry, and an unreadable one ends up as MusicXML.
        ext == "gp" || zipHolds(bytes, "Content/score.gpif") -> throw SongParseException(
          "Guitar Pro 7 files (.gp) aren't supported yet. " +
            "In Guitar Pro use File > Export > MusicXML, or save as .gp5",
        )
        else -> Format.MUSICXML // MXL: zipped MusicXML
      }

      // plain MusicXML
      headTrim.startsWith("<?xml") || headTrim.startsWith("<score-") ||
        ext in setOf("xml", "musicxml", "mxl") -> Format.MUSICXML

      // This is checked after the XML tests, so a .txt file that starts with an XML declaration is
      // read as MusicXML.
      ext in setOf("atex", "alphatex", "txt", "tex") || looksLikeAlphaTex(headTrim) ->
        Format.ALPHATEX

      else -> throw SongParseException(
        "can't tell what kind of song file \"$fileName\" is. " +
          "GuitarNoodle opens Guitar Pro (.gp3, .gp4, .gp5), MusicXML " +
          "(.xml, .musicxml, .mxl) and AlphaTex (.atex) files",
      )
    }
  }

  /**
   * AlphaTex starts with a backslash tag (`\title`, `\track`, …) or with a
   * number, optionally after a `:`.
   */
  private fun looksLikeAlphaTex(head: String): Boolean =
    head.startsWith("\\") || head.contains(Regex("^\\s*:?\\d"))

  /**
   * Whether the zip in [bytes] holds an entry named exactly [entry]
   * (case-sensitive); false when the zip can't be read.
   */
  private fun zipHolds(bytes: ByteArray, entry: String): Boolean = try {
    ZipInputStream(bytes.inputStream()).use { zip ->
      var e = zip.nextEntry
      var found = false
      while (e != null && !found) {
        found = e.name == entry
        e = zip.nextEntry
      }
      found
    }
  } catch (e: Exception) {
    // Any read error counts as "not found" rather than failing detection.
    false
  }

  /** the files are text; drop a BOM and fall back to Latin-1 when it isn't valid UTF-8. */
  private fun decodeText(bytes: ByteArray): String {
    val utf8 = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
    // Any replacement character, even one genuinely encoded in the file, switches to Latin-1,
    // which maps every byte and so never fails.
    return if ("\uFFFD" in utf8) String(bytes, Charsets.ISO_8859_1) else utf8
  }
}
