package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.MutableState

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.recorder.RecordingRepo
import com.welneria.guitarnoodle.songs.PcmPlayer

suspend fun deleteRecording(
    entity: RecordingEntity,
    player: PcmPlayer,
    app: GuitarNoodleApp,
    playingId: MutableState<Long?>,
    confirmDelete: MutableState<Long?>,
) {
    // Stop playback first if the recording being deleted is the one playing
    if (playingId.value == entity.id) {
        player.stop()
        playingId.value = null
    }
    // Playback of this entity has already stopped, so the repo delete never runs while it plays.
    RecordingRepo.delete(app, entity)
    // Reached only if delete returns normally; a thrown exception leaves the confirmation pending.
    confirmDelete.value = null
}
