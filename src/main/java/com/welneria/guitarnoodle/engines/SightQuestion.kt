package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.Notes

/** One generated sight-reading question — the target plus the shape it was rendered in. */
data class SightQuestion(
    val mode: ReadingMode,
    val targetMidi: Int,
    val string: Int,
    val fret: Int,
    val level: Int,
    val staff: StaffPos,
) {
    /** The name of the sounding note. */
    val soundingName: String get() = Notes.name(targetMidi)

    /**
     * Any mode other than STAFF gets the tab prompt.
     */
    val prompt: String
        get() = if (mode == ReadingMode.STAFF) "Which note is this? Play it." else "Play what the tab says."
}
