package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * The question count and time are fixed in the text, not read from the quiz, so the copy goes
 * stale if the set stops being 12 questions.
 */
@JvmField
internal val whereAreYouCardContent: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Where are you now?", color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = Int.MAX_VALUE)
    Spacer(modifier = Modifier.height(6.dp))
    Text(text = "12 quick questions, about 3 minutes. The ear questions play sounds, so turn the volume up. Guessing is fine. It's an estimate and nothing is locked either way.", color = Tokens.muted, fontSize = 14.sp, maxLines = Int.MAX_VALUE)
}
