package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.audio.AudioEngine

internal class FollowStopEffect(
    private val follow: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Input is stopped only while follow holds a value; when it is null, dispose does nothing.
        if (follow.value != null) {
            AudioEngine.stopInput()
        }
    }
}
