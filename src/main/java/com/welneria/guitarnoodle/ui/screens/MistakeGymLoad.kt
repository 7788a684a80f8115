package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.engines.WeakNote

/**
 * Suspending wrapper that passes every state holder unchanged, in the same order, to
 * mistakeGymScreenLoad.
 */
internal suspend fun runMistakeGymLoad(
    app: GuitarNoodleApp,
    queue: MutableState<List<WeakNote>>,
    index: MutableIntState,
    fixed: MutableIntState,
    result: MutableState<Boolean?>,
    hintShown: MutableState<Boolean>,
    heard: MutableState<String>
): Unit = mistakeGymScreenLoad(app, queue, index, fixed, result, hintShown, heard)
