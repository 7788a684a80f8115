package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.recorder.RecorderSession
import com.welneria.guitarnoodle.recorder.RecordingRepo

/**
 * Saves at the session's sample rate and discards the SaveResult that saveRecordingResult returns.
 */
suspend fun saveRecording(app: GuitarNoodleApp, pcm: ShortArray, session: RecorderSession) {
    RecordingRepo.save(app, pcm, session.sampleRate)
}
