package com.welneria.guitarnoodle.theory

/** One diatonic chord of a key: the degree, its numeral, name, root, kind, notes and harmonic function. */
data class DegreeChord(val degree: Int, val roman: String, val name: String, val root: String, val kind: ChordKind, val notes: List<String>, val function: Function) {
    /**
     * Built fresh from root and kind on every read.
     */
    val spec: ChordSpec get() = ChordSpec(root, kind)
}
