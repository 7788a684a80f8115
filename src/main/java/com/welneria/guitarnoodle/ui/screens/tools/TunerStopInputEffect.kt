package com.welneria.guitarnoodle.ui.screens.tools

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.AudioEngine

internal class TunerStopInputEffect : DisposableEffectResult {
    /**
     * Input is stopped on every dispose, including when the effect's keys change.
     */
    override fun dispose() {
        AudioEngine.stopInput()
    }
}
