package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.health.ErrorCodes
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * The "song_loading" tag lets tests find this state; renaming it breaks any lookup by that tag.
 */
@JvmField
internal val songLoadingContent: @Composable (ColumnScope.() -> Unit) = {
    val muted = Tokens.muted
    Text(text = "Loading...", modifier = Modifier.testTag("song_loading"), color = muted, maxLines = Int.MAX_VALUE)
}

/**
 * The Box exists to carry the "song_missing" tag, because ErrorCard is called here without a
 * modifier to put it on.
 */
@JvmField
internal val songMissingContent: @Composable (ColumnScope.() -> Unit) = {
    Box(modifier = Modifier.testTag("song_missing")) {
        ErrorCard(ErrorCodes.SONG_MISSING)
    }
}

@JvmField
internal val chordChartCardContent: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "A chord chart from a recording", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = Int.MAX_VALUE)
    Text(text = "The chords above were worked out by listening: an estimate, so check them by ear. There are no notes to play along with, so strum the chords in time with the original.", color = Tokens.muted, fontSize = 13.sp, maxLines = Int.MAX_VALUE)
}
