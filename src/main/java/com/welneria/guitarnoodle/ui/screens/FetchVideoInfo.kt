package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.learning.VideoInfo
import com.welneria.guitarnoodle.learning.VideoLink
import com.welneria.guitarnoodle.learning.VideoRef
import com.welneria.guitarnoodle.learning.YouTubeInfo

/** Look up a song's video info from its YouTube link. */
internal fun fetchVideoInfo(tube: VideoLink.YouTube): VideoInfo? =
    YouTubeInfo.fetch(VideoRef(tube.id, tube.startSec))
