package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.ReferenceTone

// Stops microphone input and any playing reference tone when the effect leaves composition.
class StopAudioOnDispose : DisposableEffectResult {
    /**
     * Both stops run on every dispose, with no check that either was started.
     */
    override fun dispose() {
        AudioEngine.stopInput()
        ReferenceTone.stop()
    }
}
