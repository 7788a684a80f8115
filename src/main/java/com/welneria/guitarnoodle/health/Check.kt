package com.welneria.guitarnoodle.health

/**
 * One doctor check. When it fails, [detail] says what happened in plain words and [fix] says
 * what the player can do about it.
 */
data class Check(
    val name: String,
    val level: Level,
    val detail: String,
    val fix: String? = null,
    val code: String? = null,
)
