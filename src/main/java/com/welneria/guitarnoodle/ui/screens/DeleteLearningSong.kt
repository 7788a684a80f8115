package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp

/** Delete a learning song from the database, then call [onDeleted]. */
internal suspend fun deleteLearningSong(
    app: GuitarNoodleApp,
    songId: Long,
    onDeleted: () -> Unit,
) {
    app.db.learningSongs().delete(songId)
    // onDeleted runs only after the delete call returns without throwing.
    onDeleted()
}
