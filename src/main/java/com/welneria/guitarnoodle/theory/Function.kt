package com.welneria.guitarnoodle.theory

/** The harmonic job a chord does. */
enum class Function(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order entries() returns.
     */
    TONIC("Home"),
    SUBDOMINANT("Moving away"),
    DOMINANT("Tension"),
}
