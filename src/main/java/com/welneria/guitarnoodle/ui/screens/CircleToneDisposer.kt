package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.ReferenceTone

/**
 * Silences the reference tone once the effect leaves composition or its keys change.
 */
private class CircleToneDisposer : DisposableEffectResult {
    override fun dispose() {
        ReferenceTone.stop()
    }
}
