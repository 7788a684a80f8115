package com.welneria.guitarnoodle.ui.components

import androidx.compose.ui.graphics.Color
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.theme.Tokens

/** The accent colour of a pillar, used for its bars, dots and chips. */
fun Pillar.color(): Color = when (this) {
    Pillar.Technique -> Tokens.technique
    Pillar.Repertoire -> Tokens.repertoire
    Pillar.Ear -> Tokens.ear
    Pillar.Knowledge -> Tokens.knowledge
}
