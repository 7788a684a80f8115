/*
 * Draws a non-interactive bold label in a capsule shape. The given colour is used at full strength
 * for the text and at 18 percent alpha for the background tint.
 */
package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small read-only label tinted with [color]. */
@Composable
fun Pill(text: String, color: Color) {
    // The clip comes before the background so the tint fills the capsule; the padding comes after
    // it, so the tint surrounds the text on all sides.
    Text(
        text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.18f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
