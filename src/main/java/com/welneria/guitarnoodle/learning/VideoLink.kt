package com.welneria.guitarnoodle.learning

/**
 * A source link, whichever platform it came from.
 */
sealed interface VideoLink {
    /** The stored row's kind: "youtube" or "facebook". */
    val kind: String
    /** Where it came from, for display. */
    val label: String
    /** Plain URL to open the video. */
    val watchUrl: String

    data class YouTube(val id: String, val startSec: Int = 0) : VideoLink {
        override val kind: String get() = "youtube"
        override val label: String get() = "YouTube"
        override val watchUrl get() = VideoRef(id, startSec).watchUrl
    }

    /** The URL is kept whole and is itself the watch URL. */
    data class Facebook(val url: String) : VideoLink {
        override val kind: String get() = "facebook"
        override val label: String get() = "Facebook"
        override val watchUrl get() = url
    }
}
