package com.welneria.guitarnoodle.audio

/**
 * A chord's quality and the pitch-class template the [ChordMatcher] scores chroma against.
 * Patterns are semitone offsets from the root; [suffix] is appended to the root's name.
 */
enum class ChordQuality(val suffix: String, val intervals: IntArray) {
    
    /**
     * The first interval must be 0, the root, because ChordMatcher weights index 0 above the
     * others. Suffixes must stay unique for ChordId.parse.
     */
    MAJOR("", intArrayOf(0, 4, 7)),

    MINOR("m", intArrayOf(0, 3, 7)),

    DOM7("7", intArrayOf(0, 4, 7, 10)),
    
    MAJ7("maj7", intArrayOf(0, 4, 7, 11)),
    
    MIN7("m7", intArrayOf(0, 3, 7, 10)),
    
    SUS2("sus2", intArrayOf(0, 2, 7)),
    
    SUS4("sus4", intArrayOf(0, 5, 7)),
}
