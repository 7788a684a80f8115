package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionResult
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.songs.HeardNote

/**
 * Only the entity's fileName is sent along with the raw bytes.
 */
internal suspend fun transcribeRecording(client: CompanionClient, bytes: ByteArray, e: RecordingEntity): CompanionResult<List<HeardNote>> =
    client.transcribe(bytes, e.fileName)
