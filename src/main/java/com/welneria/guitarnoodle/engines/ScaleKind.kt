package com.welneria.guitarnoodle.engines

/**
 * Scale shapes, not theory: what the player should feel under their fingers.
 */
enum class ScaleKind(val label: String, val blurb: String) {
    MINOR_PENT("Minor pentatonic", "Box 1: the shape behind most rock and blues solos"),
    /**
     * This shares the minor box, shifted to the relative minor's root.
     */
    MAJOR_PENT("Major pentatonic", "The same box, in a bright major key"),
    SPIDER("Chromatic spider", "1-2-3-4 on every string: the classic finger-speed warm-up"),
}
