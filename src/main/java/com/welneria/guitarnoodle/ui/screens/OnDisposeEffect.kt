package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.recorder.RecorderSession
import com.welneria.guitarnoodle.songs.PcmPlayer

import kotlinx.coroutines.launch

class OnDisposeEffect(
    private val player: PcmPlayer,
    private val app: GuitarNoodleApp,
    private val sessionDelegate: MutableState<RecorderSession?>
) : DisposableEffectResult {
    override fun dispose() {
        // Playback stops even when no recording session is active.
        player.stop()
        // Save any unfinished, non-silent take in the app scope so it outlives the screen
        sessionDelegate.value?.also { s ->
            val pcm = s.result()
            if (pcm != null && !s.silent) {
                // Captures pcm and s, so later changes to sessionDelegate cannot alter this save.
                app.appScope.launch { saveRecording(app, pcm, s) }
            }
        }
    }
}
