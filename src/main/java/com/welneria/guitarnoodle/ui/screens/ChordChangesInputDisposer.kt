package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.AudioEngine

/**
 * Stops mic input once this effect leaves composition or its keys change.
 */
private class ChordChangesInputDisposer : DisposableEffectResult {
    override fun dispose() {
        AudioEngine.stopInput()
    }
}
