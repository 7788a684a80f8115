package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.learning.ChordFinder
import com.welneria.guitarnoodle.learning.ChordSource
import com.welneria.guitarnoodle.learning.FindState

/** Read [source] with the finder, updating [findState] as it goes. */
internal suspend fun readSourceFromFinder(
    finder: ChordFinder,
    source: ChordSource,
    findState: MutableState<FindState>,
): FindState = finder.readSource(source) { findState.value = it }
