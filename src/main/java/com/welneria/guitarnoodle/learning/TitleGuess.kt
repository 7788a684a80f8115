package com.welneria.guitarnoodle.learning

/**
 * Guesses artist and song from the messy title a video carries ("Nirvana - Smells Like Teen Spirit
 * (Official Video)").
 */
object TitleGuess {
    // Drop parentheticals naming a video edition: (Official Video), (Lyric Video), (HD)…
    private val NOISE = Regex(
        "\\s*[\\(\\[][^)\\]]*(official|lyric|audio|video|hd|hq|4k|remaster|live|cover|lesson|" +
            "tutorial|tab|chords|karaoke)[^)\\]]*[\\)\\]]",
        RegexOption.IGNORE_CASE,
    )
    private val TAIL = Regex("\\s*[|/]\\s*(official|lyrics?|audio|video|guitar|lesson|tutorial|chords).*$", RegexOption.IGNORE_CASE)

    /** Splits the cleaned title into artist and song. Without a usable split, the channel is used as
     *  the artist and the whole cleaned title as the song. */
    fun split(videoTitle: String, channel: String = ""): Pair<String, String> {
        val cleaned = videoTitle
            .replace(NOISE, "")
            .replace(TAIL, "")
            .replace(Regex(""), " ")
            .trim()
        val parts = cleaned.split(Regex(""), limit = 2)
        return if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            parts[0].trim() to parts[1].trim().trim(*charArrayOf())
        } else {
            // Strip the suffixes auto-generated channels carry.
            channel.removeSuffix(" - Topic").removeSuffix("VEVO").trim() to cleaned.trim(*charArrayOf())
        }
    }
}
