package com.welneria.guitarnoodle.theory

/** Groups a [ChordKind] family reads under in the kind picker. */
enum class KindGroup(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal and the order entries() returns.
     */
    TRIADS("Major, minor and more"),
    SIXTHS("Sixths"),
    SEVENTHS("Sevenths"),
    SUS("Suspended and added"),
    EXTENDED("Ninths, elevenths, thirteenths"),
    ALTERED("Altered"),
}
