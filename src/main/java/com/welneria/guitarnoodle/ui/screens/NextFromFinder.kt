package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.learning.ChordFinder
import com.welneria.guitarnoodle.learning.FindState

/** Move the finder to its next result, updating [findState] as it goes. */
internal suspend fun nextFromFinder(
    finder: ChordFinder,
    findState: MutableState<FindState>,
): FindState = finder.next { findState.value = it }
