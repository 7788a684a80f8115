package com.welneria.guitarnoodle.theory

/** Section headers as they read in the picker. */
enum class ScaleGroup(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order entries() returns.
     */
    ESSENTIAL("Essential"),
    MODES("Modes"),
    MINOR_FLAVOURS("Minor flavours"),
    OTHER("More"),
}
