package com.welneria.guitarnoodle.ui.screens.tools

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.audio.ReferenceTone

internal class TunerReferenceToneEffect : DisposableEffectResult {
    /**
     * The reference tone is stopped on every dispose, so leaving the tuner silences it.
     */
    override fun dispose() {
        ReferenceTone.stop()
    }
}
