package com.welneria.guitarnoodle.audio

/** One analysed window: 12-dim chromagram, the frame's overall level and the number of peaks found. */
class ChromaFrame(val chroma: DoubleArray, val levelDb: Double, val peaks: Int) {
    /**
     * Silent means no spectral peak passed, whatever levelDb says.
     */
    val silent get() = peaks == 0
}
