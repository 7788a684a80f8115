package com.welneria.guitarnoodle.engines

/**
 * One ear-training question.
 *
 * [options] are display labels; [answerIndex] is the one to pick. [targetMidi], when not
 * null, is the exact pitch the player should find; [reveal] is the short explanation
 * shown with the answer.
 */
data class EarQuestion(
    val skill: EarSkill,
    val level: Int,
    val prompt: String,
    val sound: Sound,
    val options: List<String>,
    val answerIndex: Int,
    val targetMidi: Int?,
    val reveal: String,
)
