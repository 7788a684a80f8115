package com.welneria.guitarnoodle.stubs

/**
 * Installs every stand-in of this folder through the seams the app's code already has
 * (`AudioEngine.backend`, `PageReaders.factory`, …). Called by the start and by the tests, never by
 * main code.
 */
object StandIns {
    fun install() {
    }
}
