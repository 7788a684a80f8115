package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.ReferenceTone

/**
 * Stops both mic input and the reference tone, so neither outlives the effect.
 */
private class EarGymDisposer : DisposableEffectResult {
    override fun dispose() {
        AudioEngine.stopInput()
        ReferenceTone.stop()
    }
}
