package com.welneria.guitarnoodle.companion

/** A coaching reply: the text to show, and which model actually answered. */
data class CoachAnswer(val text: String, val model: String)
