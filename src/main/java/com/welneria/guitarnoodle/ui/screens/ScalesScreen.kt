package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.welneria.guitarnoodle.theory.Roots
import com.welneria.guitarnoodle.theory.ScaleBoard
import com.welneria.guitarnoodle.theory.ScaleCatalog
import com.welneria.guitarnoodle.theory.ScaleGroup
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.FretDot
import com.welneria.guitarnoodle.ui.components.FretboardView
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

/** Scale explorer: pick a scale and a root, see its notes and formula on the neck, hear it. */
@Composable
fun ScalesScreen(prefs: Prefs, onBack: () -> Unit) {
    var root by rememberSaveable { mutableStateOf("A") }
    var scaleId by rememberSaveable { mutableStateOf("minorpent") }
    // Stop whatever is ringing when the screen leaves the composition.
    DisposableEffect(Unit) { onDispose { ReferenceTone.stop() } }
    val type = ScaleCatalog.byId(scaleId) ?: ScaleCatalog.ALL.first()
    val notes = ScaleCatalog.notes(root, type)
    val board = remember(root, scaleId) { ScaleBoard.notes(root, type, 0, 12) }

    ScreenFrame("Scales", onBack) {
        Text("Pick a root, then a scale. Amber dots are the root; tap Play to hear it going up.",
            color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))

        Text("Root note", color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Roots.ALL.forEach { r ->
                Box(Modifier.testTag("root:$r")) { Chip(r, selected = r == root, color = Tokens.amber) { root = r } }
            }
        }
        Spacer(Modifier.height(12.dp))

        ScaleGroup.entries.forEach { group ->
            Text(group.label, color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ScaleCatalog.byGroup(group).forEach { s ->
                    Box(Modifier.testTag("scale:${s.id}")) {
                        Chip(s.name, selected = s.id == scaleId, color = Tokens.knowledge) { scaleId = s.id }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Card(Modifier.testTag("scale_info")) {
            Text("$root ${type.name}", color = Tokens.amber, fontSize = 28.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.testTag("scale_name"))
            Text("Notes: ${notes.joinToString("  ")}", color = Tokens.text, fontSize = 15.sp,
                modifier = Modifier.testTag("scale_notes"))
            Text("Formula: ${type.formula}", color = Tokens.muted, fontSize = 13.sp,
                modifier = Modifier.testTag("scale_formula"))
            Spacer(Modifier.height(4.dp))
            Text(type.sound, color = Tokens.text, fontSize = 13.sp)
            Text("Heard in: ${type.usedIn}", color = Tokens.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))

        FretboardView(
            dots = board.map { n ->
                FretDot(n.string, n.fret, if (n.isRoot) Tokens.amber else Tokens.knowledge, n.name)
            },
            startFret = 0, endFret = 12, leftHanded = prefs.leftHanded,
            modifier = Modifier.testTag("scale_board"),
            description = "$root ${type.name} on the neck, frets 0 to 12",
        )
        Spacer(Modifier.height(10.dp))
        PrimaryButton("▶  Play it", Modifier.fillMaxWidth(), Tokens.knowledge) {
            // One octave up from the root in the third octave, then the octave on top.
            val base = 48 + Roots.pc(root)!!
            ReferenceTone.playMidis(type.tones.map { base + it.semis } + (base + 12), false, prefs.a4Hz)
        }
        Spacer(Modifier.height(16.dp))
    }
}
