package com.welneria.guitarnoodle.engines

/** Which notation the reading player renders: staff or tab. */
enum class ReadingMode(val label: String) {
    /**
     * label is the display text, and declaration order fixes each ordinal.
     */
    STAFF("Staff"),
    TAB("Tab"),
}
