package com.welneria.guitarnoodle.ui.theme

import androidx.compose.ui.graphics.Color

// Design tokens for the dark theme.
object Tokens {
    val bg = Color(0xFF14111F)
    val card = Color(0xFF221C33)
    val text = Color(0xFFF4EFE6)
    val muted = Color(0xFFA79FB8)
    val amber = Color(0xFFFFB020)   // primary accent
    val teal = Color(0xFF2EC4B6)    // secondary accent
    val coral = Color(0xFFFF6B6B)   // error
    /**
     * Technique and Ear repeat the Amber and Teal values rather than referencing them, so changing
     * one does not change the other.
     */
    val technique = Color(0xFFFFB020)
    val repertoire = Color(0xFF9B7BFF)
    val ear = Color(0xFF2EC4B6)
    val knowledge = Color(0xFF5AA9FF)
}
