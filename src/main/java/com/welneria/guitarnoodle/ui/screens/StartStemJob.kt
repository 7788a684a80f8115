package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.data.RecordingEntity

/**
 * Only the entity's fileName is sent with the bytes; no other entity field is read.
 */
suspend fun startStemJob(client: CompanionClient, bytes: ByteArray, entity: RecordingEntity) =
    client.startStems(bytes, entity.fileName)
