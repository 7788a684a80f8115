package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.AudioEngine

private class StopScaleRunnerAudio : DisposableEffectResult {
    /**
     * Stops the metronome first, then input, every time the effect is disposed.
     */
    override fun dispose() {
        AudioEngine.stopMetronome()
        AudioEngine.stopInput()
    }
}
