package com.welneria.guitarnoodle.songs

/** A measure being assembled from the XML. */
internal class RawMeasure(
    val notes: MutableList<RawNote> = mutableListOf(),
    var chord: String? = null,
    var section: String? = null,
    var lengthQ: Double = 0.0,
)
