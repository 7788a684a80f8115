package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.ReferenceTone

private class StopSightReadingAudio : DisposableEffectResult {
    /**
     * Stops input, then the reference tone, whenever the owning effect is disposed.
     */
    override fun dispose() {
        AudioEngine.stopInput()
        ReferenceTone.stop()
    }
}
