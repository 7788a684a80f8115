/*
 * Suspends while SongRepo.find looks up the library song with the given id, passing its result
 * straight back.
 */
package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.songs.LibrarySong
import com.welneria.guitarnoodle.songs.SongRepo

internal suspend fun findLoadedSong(app: GuitarNoodleApp, songId: String): LibrarySong? {
    return SongRepo.find(app, songId)
}
