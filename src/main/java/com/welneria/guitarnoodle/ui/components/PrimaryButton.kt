package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.ui.theme.Tokens

/** The main action button of a screen, filled with [color]. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Tokens.amber,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Dark text reads on the bright accents; the card colour (a quiet button) takes light text.
    val onColor = if (color == Tokens.card) Tokens.text else Tokens.bg
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color, contentColor = onColor,
            disabledContainerColor = color.copy(alpha = 0.3f), disabledContentColor = onColor.copy(alpha = 0.6f),
        ),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
