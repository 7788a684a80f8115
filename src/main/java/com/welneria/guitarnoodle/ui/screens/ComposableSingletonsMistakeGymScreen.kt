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
 * Typed with a ColumnScope receiver, so it can only run inside a Column-like slot. The copy states
 * the clearing rule, two right answers in a row; change both together.
 */
@JvmField
internal val nothingToFixCardContent: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Nothing to fix right now 🎉", color = Tokens.teal, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = Int.MAX_VALUE)
    Spacer(modifier = Modifier.height(6.dp))
    Text(text = "When you miss a note in the Fretboard Finder or Sight-Reading, it shows up here for a quick re-drill. Two right answers in a row and it's gone.", color = Tokens.muted, fontSize = 14.sp, maxLines = Int.MAX_VALUE)
}
