package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.AudioEngine

internal class StrumTrainerStopEffect : DisposableEffectResult {
    /**
     * Leaving composition stops both the metronome and the input, so neither keeps running after
     * the screen is gone.
     */
    override fun dispose() {
        AudioEngine.stopMetronome()
        AudioEngine.stopInput()
    }
}
