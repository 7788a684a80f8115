/*
 * Renders a tappable, capsule-shaped text label whose fill, text colour and accessibility selected
 * state all follow the selected flag. The chip holds no state of its own: the caller keeps the
 * flag and flips it in onClick.
 */
package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.ui.theme.Tokens

/** A small toggle: filled with [color] while [selected], outlined otherwise. */
@Composable
fun Chip(label: String, selected: Boolean, color: Color = Tokens.amber, onClick: () -> Unit) {
    // A 50 percent corner radius makes both ends fully round at any label width; the same shape is
    // used for clip and border, so both follow one outline.
    val shape = RoundedCornerShape(50)
    // A selected chip takes the accent as fill with the background colour as text. An unselected
    // one keeps the card fill and shows the accent only as its 1 dp border. Padding comes after
    // clickable, so the whole padded area takes taps.
    Text(
        label,
        color = if (selected) Tokens.bg else Tokens.text,
        fontSize = 14.sp,
        modifier = Modifier.clip(shape)
            .background(if (selected) color else Tokens.card)
            .border(1.dp, color, shape)
            .semantics { this.selected = selected }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
