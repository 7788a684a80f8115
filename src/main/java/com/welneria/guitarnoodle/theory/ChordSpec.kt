package com.welneria.guitarnoodle.theory

/** A chord: a [root] note name plus a [ChordKind]. */
data class ChordSpec(val root: String, val kind: ChordKind) {

    /** Pitch class of [root]; the root must be a known name. */
    val rootPc: Int get() = Roots.pc(root)!!

    /** Display name, e.g. "Cmaj7", "Am", "C". */
    val name: String get() = root + kind.suffix

    /** The chord's notes, each tone spelled from [root]. */
    val notes: List<String> get() = kind.tones.map { Spelling.note(root, it) }

    /** The interval formula of the chord's tones, see [Spelling.formula]. */
    val formula: String get() = Spelling.formula(kind.tones)

    /** Pitch classes of all the chord's tones. */
    val pcs: Set<Int> get() = kind.tones.map { ((rootPc + it.semis) % 12 + 12) % 12 }.toSet()

    /** Pitch classes of the tones the chord kind marks as required. */
    val requiredPcs: Set<Int> get() = kind.required.map { ((rootPc + it.semis) % 12 + 12) % 12 }.toSet()

    /** The perfect 5th's pitch class, or null if the chord has no perfect 5th. */
    val fifthPc: Int?
        get() = kind.tones.firstOrNull { it.degree == 5 && it.semis == 7 }?.let { ((rootPc + 7) % 12 + 12) % 12 }
}
