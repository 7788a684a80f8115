package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welneria.guitarnoodle.learning.ChordFinder

/** Close the finder, if there is one, when the effect is disposed. */
internal class FinderDisposableEffect(
    private val finderBox: Array<ChordFinder?>,
) : DisposableEffectResult {
    /**
     * Only slot 0 is closed; when it is null, dispose does nothing.
     */
    override fun dispose() = finderBox[0]?.close() ?: Unit
}
