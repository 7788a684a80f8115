/*
 * Lays out an AppError inside a Card as stacked texts, a bold coral summary, the fix and a muted
 * code line, with an optional Retry button below. The card is tagged by its error code.
 */
package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.ui.theme.Tokens

/** Shows an [AppError]: what happened, how to fix it, its code, and a Retry button when given. */
@Composable
fun ErrorCard(error: AppError, onRetry: (() -> Unit)? = null) {
    // The tag joins "error:" with the code, so a test can find the card for the exact code it
    // expects.
    Card(Modifier.testTag("error:" + error.code)) {
        Text(error.what, color = Tokens.coral, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(error.fix, color = Tokens.text, fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        Text("Code " + error.code, color = Tokens.muted, fontSize = 12.sp)
        // With no callback, both the button and its spacer are skipped, so the card ends at the
        // code line.
        if (onRetry != null) {
            Spacer(Modifier.height(8.dp))
            // The coral button matches the coral headline above it.
            PrimaryButton("Retry", color = Tokens.coral, onClick = onRetry)
        }
    }
}
