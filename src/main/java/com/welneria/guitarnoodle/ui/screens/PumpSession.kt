package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.recorder.RecorderSession

/**
 * Suspends on the session's pump and returns its Boolean unchanged to the caller.
 */
suspend fun pumpSession(active: RecorderSession): Boolean = active.pump()
