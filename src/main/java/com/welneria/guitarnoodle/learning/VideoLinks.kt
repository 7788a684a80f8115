package com.welneria.guitarnoodle.learning

/** Routes share links to the platform that understands them. */
object VideoLinks {

    fun parse(raw: String): VideoLink? {
        YouTubeLink.parse(raw)?.let { return VideoLink.YouTube(it.id, it.startSec) }
        FacebookLink.parse(raw)?.let { return VideoLink.Facebook(it) }
        return null
    }

    /** The embed page for the link's platform. */
    fun embedHtml(v: VideoLink): String = when (v) {
        is VideoLink.YouTube -> YouTubeLink.embedHtml(VideoRef(v.id, v.startSec))
        is VideoLink.Facebook -> FacebookLink.embedHtml(v.url)
    }

    /** Rebuilds a link from a stored row: a Facebook row with a URL gives that URL; otherwise a
     *  non-blank video id gives a YouTube link. */
    fun fromStored(kind: String, videoId: String, startSec: Int, url: String): VideoLink? = when {
        kind == "facebook" && url.isNotBlank() -> VideoLink.Facebook(url)
        videoId.isNotBlank() -> VideoLink.YouTube(videoId, startSec)
        else -> null
    }
}
