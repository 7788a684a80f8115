package com.welneria.guitarnoodle.ui

/** Progress of the round now running: the count-in beat or the music beat. */
data class RoundProgress(val countingIn: Boolean, val beat: Int)
