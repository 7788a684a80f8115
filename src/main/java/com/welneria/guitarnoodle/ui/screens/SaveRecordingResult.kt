package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.recorder.RecorderSession
import com.welneria.guitarnoodle.recorder.RecordingRepo

/**
 * Same save as saveRecording, but the SaveResult is returned for the caller to inspect.
 */
suspend fun saveRecordingResult(
    app: GuitarNoodleApp,
    pcm: ShortArray,
    session: RecorderSession,
): RecordingRepo.SaveResult = RecordingRepo.save(app, pcm, session.sampleRate)
