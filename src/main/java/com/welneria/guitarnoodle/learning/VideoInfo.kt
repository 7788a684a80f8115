package com.welneria.guitarnoodle.learning

/**
 * The creator's title and channel for a video. [title] is the uploader's video title (what
 * TitleGuess splits into artist + song); [channel] is who uploaded it (TitleGuess uses it as a
 * fallback artist when the title itself doesn't split).
 */
data class VideoInfo(val title: String, val channel: String)
