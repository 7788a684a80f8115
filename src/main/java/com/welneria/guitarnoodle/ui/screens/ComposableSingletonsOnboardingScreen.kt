package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * Amber heading flags a mode notice. The copy says every lesson is open, so it holds only while
 * nothing is locked.
 */
@JvmField
internal val testModeCardContent: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Test mode", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = Int.MAX_VALUE)
    Text(text = "Every lesson is open and nothing is locked. Levels and progression get switched on later.", color = Tokens.text, fontSize = 14.sp, maxLines = Int.MAX_VALUE)
}
