package com.welneria.guitarnoodle.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun GuitarNoodleTheme(content: @Composable () -> Unit) {
    // Roles not set here, such as onSecondary and onError, keep the defaults of darkColorScheme
    // instead of using Tokens.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Tokens.Amber,
            onPrimary = Tokens.Bg,
            secondary = Tokens.Teal,
            background = Tokens.Bg,
            onBackground = Tokens.Text,
            surface = Tokens.Card,
            onSurface = Tokens.Text,
            error = Tokens.Coral,
        ),
        content = content,
    )
}
