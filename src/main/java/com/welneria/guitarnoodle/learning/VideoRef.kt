package com.welneria.guitarnoodle.learning

/** A YouTube id plus the second the player should start at (0 = beginning). */
data class VideoRef(val id: String, val startSec: Int) {
    /** A plain URL for the video. */
    val watchUrl: String
        get() = "https://www.youtube.com/watch?v=$id" + if (startSec > 0) "" + startSec + "" else ""
}
