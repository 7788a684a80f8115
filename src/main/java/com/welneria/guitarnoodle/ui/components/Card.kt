/*
 * Draws a full-width Column with 16 dp rounded corners on the card colour and 16 dp of inner
 * padding, passing the caller's content straight in so its children stack vertically in
 * ColumnScope.
 */
package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.welneria.guitarnoodle.ui.theme.Tokens

/** A rounded, full-width section of a screen. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so its tag or click sits outside the clip. The clip comes
    // before the background so the fill takes the rounded shape. Padding comes last so the padded
    // area is filled too and only the content is inset.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Tokens.card).padding(16.dp),
        content = content,
    )
}
