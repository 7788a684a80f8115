package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.recorder.RecordingRepo

/**
 * Any failure resolving or reading the file yields null instead of an exception.
 */
fun readStemBytes(app: GuitarNoodleApp, entity: RecordingEntity): ByteArray? =
    runCatching { RecordingRepo.fileFor(app, entity).readBytes() }.getOrNull()
