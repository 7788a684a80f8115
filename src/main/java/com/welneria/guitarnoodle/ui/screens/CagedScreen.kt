/*
 * Shows a key picker and a major/minor toggle, asks Caged.shapes for that key's shapes, and
 * renders each shape as a tappable card with a name, its fret and a fretboard of interval-labelled
 * dots. Root and mode are saveable state that drive everything below them. Shapes are recomputed
 * only when the root pitch class or the mode changes. Tapping a card plays the shape's notes
 * through ReferenceTone at the reference pitch from prefs.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.theory.Caged
import com.welneria.guitarnoodle.theory.Roots
import com.welneria.guitarnoodle.theory.Voicings
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.FretDot
import com.welneria.guitarnoodle.ui.components.FretboardView
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

/** CAGED: the five open-chord shapes of a key moved up the neck, each labelled by interval; tap one to hear it. */
@Composable
fun CagedScreen(prefs: Prefs, onBack: () -> Unit) {
    // The root is only ever the "C" default or a name chosen from Roots.ALL by the chips below; it
    // survives configuration changes.
    var root by rememberSaveable { mutableStateOf("C") }
    var minor by rememberSaveable { mutableStateOf(false) }
    // Stop whatever is ringing when the screen leaves the composition.
    DisposableEffect(Unit) { onDispose { ReferenceTone.stop() } }
    // The non-null assertion assumes Roots.pc reads every name the root can hold; any other text
    // here would throw.
    val rootPc = Roots.pc(root)!!
    // Keyed on pitch class and mode, so recomposing for other reasons, such as a prefs change,
    // reuses the same shape list.
    val shapes = remember(rootPc, minor) { Caged.shapes(rootPc, minor) }

    ScreenFrame("CAGED", onBack) {
        Text("Every chord can be played with the C, A, G, E and D open shapes slid up the neck. " +
            "Pick a key; tap a shape to hear it.", color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip is wrapped in a tagged Box so tests can reach it by root name; tapping it
            // sets root, which rekeys the shapes.
            Roots.ALL.forEach { r ->
                Box(Modifier.testTag("root:$r")) { Chip(r, selected = r == root, color = Tokens.amber) { root = r } }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("Major", !minor, Tokens.teal) { minor = false }
            Chip("Minor", minor, Tokens.teal) { minor = true }
        }
        Spacer(Modifier.height(10.dp))
        // The count is read from the list itself, so it shows however many shapes Caged.shapes
        // returned for this key.
        Text("$root ${if (minor) "minor" else "major"}: ${shapes.size} shapes", color = Tokens.amber,
            fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.testTag("caged_key"))
        Spacer(Modifier.height(8.dp))

        // Each card's tag joins the shape's letter and position; it stays distinct as long as no
        // two shapes share both.
        shapes.forEach { shape ->
            Card(Modifier.testTag("shape:${shape.letter}:${shape.position}")
                .clickable { ReferenceTone.playMidis(shape.midis(), true, prefs.a4Hz) }) {
                Text("${shape.name} · fret ${shape.position}", color = Tokens.text, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                // String index 0 is the low E, which the board draws as string 6.
                val dots = shape.frets.mapIndexedNotNull { i, f ->
                    if (f < 0) return@mapIndexedNotNull null
                    // The sounding pitch class is the open string's pitch plus the fret, wrapped
                    // into 0..11. For example, an open pitch class of 9 fretted at 5 gives 14,
                    // which wraps to 2.
                    val pc = Math.floorMod(Voicings.OPEN[i] + f, 12)
                    // Here 6 - i maps index 0 to string 6 and index 5 to string 1. Root dots are
                    // amber and every other tone is teal, each labelled by its interval above the
                    // root in the chosen mode.
                    FretDot(6 - i, f, if (pc == rootPc) Tokens.amber else Tokens.teal,
                        Caged.intervalLabel(pc, rootPc, minor))
                }
                // The window starts one fret below the lowest fret used, floored at 0: a lowest
                // fret of 5 gives a start of 4, while 0 or 1 gives 0.
                val start = (shape.lowest - 1).coerceAtLeast(0)
                // The window spans at least four frets past its start. A shape spanning frets 5 to
                // 7 shows frets 4 to 8, while a wider shape stretches the window to its highest
                // fret.
                FretboardView(dots, startFret = start, endFret = maxOf(shape.highest, start + 4),
                    leftHanded = prefs.leftHanded,
                    description = "${shape.name} at fret ${shape.position}")
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(8.dp))
    }
}
