/*
 * Models a song load as loading, missing, or ready with its LibrarySong.
 */
package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.songs.LibrarySong

internal sealed interface LoadState {
    data object Loading : LoadState
    data object Missing : LoadState
    data class Ready(val song: LibrarySong) : LoadState
}
