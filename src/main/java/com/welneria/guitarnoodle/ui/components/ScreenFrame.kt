/*
 * Wraps a screen in one full-size column on the background colour that owns both scrolling and the
 * system-bar insets. A header row holds an optional back arrow and the title, then a 12 dp gap,
 * then the caller's content. Passing onBack is what makes the arrow appear. The content lambda
 * runs in ColumnScope in the same column as the header.
 */
package com.welneria.guitarnoodle.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.ui.theme.Tokens

/** The page every screen draws in: a title with an optional back arrow over a scrolling column. */
@Composable
fun ScreenFrame(title: String, onBack: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The screens themselves never scroll, so the frame does; the safe-drawing padding keeps the
    // page clear of the status and navigation bars under edge-to-edge.
    Column(
        Modifier.fillMaxSize().background(Tokens.bg).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        // The header sits inside the scrolling column, so it scrolls away with the content instead
        // of staying pinned.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null onBack means no arrow at all, not a disabled one; the title then starts at
            // the left edge.
            if (onBack != null) {
                // The arrow is a plain Text made tappable. The "back" tag and the "Back" content
                // description give tests and screen readers a handle, since the glyph carries no
                // words. The end padding comes after clickable, so the 12 dp gap is part of the
                // touch target.
                Text(
                    "\u2190", color = Tokens.text, fontSize = 24.sp,
                    modifier = Modifier.testTag("back").semantics { contentDescription = "Back" }
                        .clickable(onClick = onBack).padding(end = 12.dp),
                )
            }
            Text(title, color = Tokens.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(12.dp))
        // The content follows the spacer in the same column, so the frame's 16 dp padding and
        // scroll apply to it.
        content()
    }
}
