package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.songs.PlaybackController

internal class PlaybackStopEffect(
    private val controller: PlaybackController,
) : DisposableEffectResult {
    /**
     * Compose calls dispose when the effect leaves composition or its keys change, and playback
     * stops either way.
     */
    override fun dispose() {
        controller.stop()
    }
}
