package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.recorder.RecordingRepo
import com.welneria.guitarnoodle.recorder.WavFile

/**
 * Passes RecordingRepo.load's result through unchanged, null included.
 */
internal suspend fun loadWav(app: GuitarNoodleApp, e: RecordingEntity): WavFile.Wav? =
    RecordingRepo.load(app, e)
