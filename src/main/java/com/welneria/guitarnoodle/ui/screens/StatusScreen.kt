/*
 * Shows a status screen that runs the app's health checks, sums them up in a headline and lists
 * each one as a card with a colored dot. A LaunchedEffect keyed on a retry counter calls
 * HealthChecks.run with the context, prefs and the application's db, then stores the returned list
 * in state. While that list is null, only a waiting message is drawn. The Re-check button bumps
 * the counter to start a new run, and the copy button puts HealthChecks.diagnostics text for the
 * shown list on the system clipboard. A last button throws an exception from its click handler.
 */
package com.welneria.guitarnoodle.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.health.Check
import com.welneria.guitarnoodle.health.HealthChecks
import com.welneria.guitarnoodle.health.Level
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

@Composable
fun StatusScreen(prefs: Prefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The cast throws ClassCastException unless the application object is a GuitarNoodleApp; it is
    // needed here to reach db.
    val app = ctx.applicationContext as GuitarNoodleApp
    // Null means no result yet, and in that case the content below draws only "Checking…".
    var checks by remember { mutableStateOf<List<Check>?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    var copied by remember { mutableStateOf(false) }

    // Keying on retry cancels and restarts this block each time the counter changes. Clearing
    // checks first makes the screen fall back to the waiting message on every re-run, not just the
    // first.
    LaunchedEffect(retry) {
        checks = null
        checks = HealthChecks.run(ctx, prefs, app.db)
    }

    ScreenFrame("Status", onBack) {
        val result = checks
        if (result == null) {
            Text("Checking…", color = Tokens.muted, fontSize = 15.sp)
            // Returns from the ScreenFrame content lambda only, so the headline, cards and buttons
            // are skipped until a result arrives.
            return@ScreenFrame
        }
        val fails = result.count { it.level == Level.Fail }
        val warns = result.count { it.level == Level.Warn }
        // Fails outrank warnings. For example, 1 fail and 3 warns gives "1 thing needs fixing", 0
        // fails and 2 warns gives "All good · 2 optional items", and 0 of both gives "All green".
        val headline = when {
            fails == 1 -> "1 thing needs fixing"
            fails > 1 -> "$fails things need fixing"
            warns > 0 -> "All good · $warns optional item${if (warns > 1) "s" else ""}"
            else -> "All green"
        }
        Text(headline, color = if (fails > 0) Tokens.coral else Tokens.teal,
            fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        for (check in result) {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val color = when (check.level) {
                        Level.Ok -> Tokens.teal
                        Level.Warn -> Tokens.amber
                        Level.Fail -> Tokens.coral
                    }
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .background(color, CircleShape)
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the name all the free width in the row, which pushes the
                    // optional code to the right edge.
                    Text(check.name, color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (check.code != null) {
                        Text(check.code, color = Tokens.muted, fontSize = 11.sp)
                    }
                }
                Text(check.detail, color = Tokens.muted, fontSize = 13.sp)
                if (check.fix != null) {
                    Text("Fix: ${check.fix}", color = Tokens.text, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            PrimaryButton("Re-check", Modifier.weight(1f), Tokens.teal) {
                // Changing retry relaunches the effect above, and copied is reset so the second
                // button shows its copy label again.
                retry++
                copied = false
            }
            PrimaryButton(
                if (copied) "Copied ✓" else "Copy diagnostics",
                Modifier.weight(1f)
            ) {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(
                    ClipData.newPlainText(
                        "GuitarNoodle diagnostics",
                        HealthChecks.diagnostics(ctx, result)
                    )
                )
                copied = true
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Advanced", color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        PrimaryButton(
            "Test crash recovery",
            Modifier.fillMaxWidth(),
            Tokens.coral
        ) {
            // Thrown straight out of the click handler, and nothing in this screen catches it.
            throw IllegalStateException("Deliberate test crash from the Status screen")
        }
    }
}
