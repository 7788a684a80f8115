/*
 * Draws a fixed 48 dp circular tap target on the background colour with a bold centred label. It
 * holds no value itself: the caller changes the value in onClick.
 */
package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.ui.theme.Tokens

/** A round one-step button ("−" / "+") beside a value. */
@Composable
fun StepButton(label: String, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the touch ripple follow
    // the circle rather than the square box.
    Box(
        Modifier.size(48.dp).clip(CircleShape).background(Tokens.bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Tokens.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
