/*
 * Wraps Compose content in a Material 3 dark color scheme built from the Tokens colors.
 */
package com.welneria.guitarnoodle.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun GuitarNoodleTheme(content: @Composable () -> Unit) {
    // Amber is the primary accent and teal the secondary; text colors sit on bg and card, and
    // coral marks errors.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Tokens.amber,
            onPrimary = Tokens.bg,
            secondary = Tokens.teal,
            background = Tokens.bg,
            onBackground = Tokens.text,
            surface = Tokens.card,
            onSurface = Tokens.text,
            error = Tokens.coral,
        ),
        content = content,
    )
}
