package com.welneria.guitarnoodle.stubs

/**
 * Installs every stand-in of this folder through the seams the app's code already has
 * (`AudioEngine.backend`, `PageReaders.factory`, …). Called by the start and by the tests, never by
 * main code.
 */
object StandIns {
    fun install() {
        com.welneria.guitarnoodle.audio.AudioEngine.backend = StandInAudio
        StandInMic.install()         // AudioRecord (the recorder's MicSource) hears StandInAudio's signal
        com.welneria.guitarnoodle.learning.PageReaders.factory = { StandInPages() }
        StandInCompanion.start()     // the laptop companion: the user types the URL and token it prints
    }
}
