/*
 * Shows a full-screen crash recovery page with a fixed UI crash error card. It lets the user copy
 * the given report string to the system clipboard, and it hands control back through the
 * onContinue callback. The copy button's label switches to a confirmation once the copy lambda
 * sets a remembered flag, so that state lasts only as long as this composition.
 */
package com.welneria.guitarnoodle.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.health.ErrorCodes
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * User-facing crash recovery screen: lets the user copy the crash report
 * to the clipboard or continue.
 */
@Composable
fun RecoveryScreen(report: String, onContinue: () -> Unit) {
    val ctx = LocalContext.current
    // Only the copy lambda sets this, and nothing resets it, so the label stays on "Copied" until
    // the screen leaves composition.
    var copied by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Tokens.bg).safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Oops, a hiccup", color = Tokens.text, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        ErrorCard(ErrorCodes.UI_CRASH)
        Spacer(Modifier.height(16.dp))

        // Keyed on the context and the report, so a new report or context builds a fresh lambda
        // that captures the current values; otherwise the same instance is reused across
        // recompositions.
        val copy = remember(ctx, report) {
            {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The first argument is the clip's label describing it, and the report text itself
                // is the content that gets pasted.
                cm.setPrimaryClip(ClipData.newPlainText("GuitarNoodle crash report", report))
                copied = true
            }
        }
        PrimaryButton(
            if (copied) "Copied \u2713" else "Copy report",
            Modifier.fillMaxWidth().testTag("copy_report"),
            Tokens.knowledge,
            onClick = copy,
        )
        Spacer(Modifier.height(10.dp))
        PrimaryButton("Continue", Modifier.fillMaxWidth(), onClick = onContinue)
    }
}
