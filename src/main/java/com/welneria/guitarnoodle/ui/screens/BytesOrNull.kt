package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.recorder.RecordingRepo

/**
 * Any exception while locating or reading the file becomes null instead of propagating.
 */
internal suspend fun readBytesOrNull(app: GuitarNoodleApp, e: RecordingEntity): ByteArray? =
    runCatching { RecordingRepo.fileFor(app, e).readBytes() }.getOrNull()
