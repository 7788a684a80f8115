package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * RowScope receiver, so it fits a Row slot such as a Material Button's content.
 */
@JvmField
internal val goButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(text = "GO", fontSize = 40.sp, fontWeight = FontWeight.Black, maxLines = Int.MAX_VALUE)
}
