package com.welneria.guitarnoodle.ui.theme

import androidx.compose.ui.graphics.Color

// Design tokens for the dark theme.
object Tokens {
    val Bg = Color(0xFF14111F)
    val Card = Color(0xFF221C33)
    val Text = Color(0xFFF4EFE6)
    val Muted = Color(0xFFA79FB8)
    val Amber = Color(0xFFFFB020)   // primary accent
    val Teal = Color(0xFF2EC4B6)    // secondary accent
    val Coral = Color(0xFFFF6B6B)   // error
    /**
     * Technique and Ear repeat the Amber and Teal values rather than referencing them, so changing
     * one does not change the other.
     */
    val Technique = Color(0xFFFFB020)
    val Repertoire = Color(0xFF9B7BFF)
    val Ear = Color(0xFF2EC4B6)
    val Knowledge = Color(0xFF5AA9FF)
}
