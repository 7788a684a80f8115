package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.songs.PlaybackController

/**
 * This is a suspending function, so callers must invoke it from a coroutine, for example one
 * started from a composition scope.
 */
internal suspend fun togglePlayAction(controller: PlaybackController) {
    controller.play()
}
