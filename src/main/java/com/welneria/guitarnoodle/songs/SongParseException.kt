package com.welneria.guitarnoodle.songs

/** Thrown when a song or the song index can't be parsed. The message says what's wrong. */
class SongParseException(message: String) : Exception(message)
