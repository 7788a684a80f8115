package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * The privacy line is a promise to the user; adding any upload of takes would make this text
 * false.
 */
@JvmField
internal val noTakesCardContent: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "No takes yet", color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = Int.MAX_VALUE)
    Text(text = "Your recordings stay on this phone. Nothing is uploaded.", color = Tokens.muted, fontSize = 13.sp, maxLines = Int.MAX_VALUE)
}
