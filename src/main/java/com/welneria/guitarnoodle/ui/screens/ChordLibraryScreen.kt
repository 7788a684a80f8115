/*
 * Shows a chord library where the user picks a root note and a chord kind, then sees the chord's
 * name, notes, formula and a row of fingering diagrams that play when tapped. An optional grid
 * shows the chosen root in every kind. The left-handed switch, root, kind and grid toggle are
 * state held in the composable. The spec and lookups are derived from that state on each
 * recomposition, and the fingering lookups are cached with `remember` keys. The reference tone is
 * stopped when the screen is disposed.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.theory.ChordKinds
import com.welneria.guitarnoodle.theory.ChordLookup
import com.welneria.guitarnoodle.theory.ChordSpec
import com.welneria.guitarnoodle.theory.KindGroup
import com.welneria.guitarnoodle.theory.Roots
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ChordDiagram
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * `onBack` is only handed to `ScreenFrame`, and `prefs` is read and written only for the
 * left-handed flag.
 */
@Composable
fun ChordLibraryScreen(prefs: Prefs, onBack: () -> Unit) {
    val content = ContentRepo.get(LocalContext.current)
    // Plain `remember` is enough here because the switch writes through to `prefs`, and this line
    // re-reads `prefs` each time the screen enters composition.
    var left by remember { mutableStateOf(prefs.leftHanded) }
    // `root`, `kindId` and `showAllRoots` are saveable, so they survive configuration changes; the
    // screen opens on root C with kind id major.
    var root by rememberSaveable { mutableStateOf("C") }
    var kindId by rememberSaveable { mutableStateOf("major") }
    var showAllRoots by rememberSaveable { mutableStateOf(false) }
    // Stop whatever is ringing when the screen leaves the composition.
    DisposableEffect(Unit) { onDispose { ReferenceTone.stop() } }
    // An id that `byId` cannot resolve falls back to the first kind, so `ChordKinds.ALL` must not
    // be empty or `first()` throws.
    val kind = ChordKinds.byId(kindId) ?: ChordKinds.ALL.first()
    // Not remembered: the spec is rebuilt on every recomposition from the current root and
    // resolved kind.
    val spec = ChordSpec(root, kind)

    ScreenFrame("Chord library", onBack) {
        // A null content only adds the error card; the pickers and lookups below still run, and
        // null content is passed into `ChordLookup`.
        if (content == null) {
            ErrorCard(contentError)
            Spacer(Modifier.height(10.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Left-handed mirror", color = Tokens.text, fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            Switch(
                checked = left,
                onCheckedChange = { left = it; prefs.leftHanded = it },
                colors = SwitchDefaults.colors(checkedTrackColor = Tokens.amber),
            )
        }
        Text(
            "Pick a root, then a kind of chord. Tap a diagram to hear it. ✕ = don't play, " +
                "○ = open string, numbers = fingers (1 index to 4 pinky).",
            color = Tokens.muted, fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))

        // --- root note ---
        Text("Root note", color = Tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a root changes only `root`; the kind and the grid toggle are kept.
            Roots.ALL.forEach { r ->
                Chip(r, selected = r == root, color = Tokens.amber) { root = r }
            }
        }
        Spacer(Modifier.height(12.dp))

        // --- kind of chord, grouped ---
        KindGroup.entries.forEach { group ->
            Text(group.label, color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ChordKinds.byGroup(group).forEach { k ->
                    Chip(k.suffix.ifEmpty { "maj" }, selected = k.id == kindId,
                        color = Tokens.repertoire) {
                        kindId = k.id
                        // Choosing a kind collapses the all-kinds grid.
                        showAllRoots = false
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // --- the chord the picker landed on ---
        Card(modifier = Modifier.testTag("chord_info")) {
            Text(spec.name, color = Tokens.amber, fontSize = 34.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.testTag("chord_name"))
            Text("${spec.root} ${kind.label.lowercase()}", color = Tokens.text, fontSize = 15.sp)
            // Only the ten black-key spellings have aliases, so natural roots show no line; for
            // example, root F# with suffix m7 shows "Also written Gbm7".
            ALIASES[root]?.let { other ->
                Text("Also written ${other}${kind.suffix}", color = Tokens.muted, fontSize = 12.sp,
                    modifier = Modifier.testTag("chord_alias"))
            }
            Spacer(Modifier.height(6.dp))
            Text("Notes: ${spec.notes.joinToString("  ")}", color = Tokens.text, fontSize = 15.sp,
                modifier = Modifier.testTag("chord_notes"))
            Text("Formula: ${spec.formula}", color = Tokens.muted, fontSize = 13.sp,
                modifier = Modifier.testTag("chord_formula"))
        }
        Spacer(Modifier.height(10.dp))

        // --- where it sits on the neck ---
        val fingerings = remember(root, kindId, content) { ChordLookup.fingerings(spec, content, 3) }
        // The list is remembered on `root`, `kindId` and `content`; `spec` is not a key but is
        // derived from the first two, so the cache stays in step with it. An empty list shows this
        // hint and leaves the row below empty.
        if (fingerings.isEmpty()) {
            Text("No comfortable fingering for this one: try another root.",
                color = Tokens.muted, fontSize = 13.sp, modifier = Modifier.testTag("no_fingering"))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Every voicing card has weight 1, so the row is split evenly; a tap plays that
            // voicing's MIDI notes.
            fingerings.forEachIndexed { idx, f ->
                Card(modifier = Modifier.weight(1f).testTag("voicing:$idx")
                    .clickable { ReferenceTone.playMidis(f.midis, true) }) {
                    Text(f.label, color = Tokens.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    // The diagram receives the left-handed flag and the voicing's base fret.
                    ChordDiagram(f.def, left, baseFret = f.baseFret)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // --- this root, every kind ---
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The label names the current root, for example "Show every C chord".
            Chip(if (showAllRoots) "Hide the grid" else "Show every ${spec.root} chord",
                selected = showAllRoots, color = Tokens.teal) { showAllRoots = !showAllRoots }
        }
        if (showAllRoots) {
            Spacer(Modifier.height(10.dp))
            // Kinds are laid out two per row; with seven kinds this gives three full rows and one
            // row holding a single kind.
            ChordKinds.ALL.chunked(2).forEach { pair ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    pair.forEach { k ->
                            val s = ChordSpec(root, k)
                        // This `remember` sits inside a loop, so it is keyed on `root`, `k.id` and
                        // `content` to recompute when any of them changes; only the first
                        // fingering is kept.
                        val f = remember(root, k.id, content) {
                            ChordLookup.fingerings(s, content, 1).firstOrNull()
                        }
                        Card(modifier = Modifier.weight(1f).testTag("grid:${s.name}")
                            .clickable {
                                // A grid tap selects that kind, closes the grid and plays the
                                // cell's fingering if one was found.
                                kindId = k.id
                                showAllRoots = false
                                f?.let { ReferenceTone.playMidis(it.midis, true) }
                            }) {
                            Text(s.name, color = Tokens.amber, fontSize = 20.sp,
                                fontWeight = FontWeight.Black)
                            Text(k.label, color = Tokens.muted, fontSize = 11.sp)
                            Spacer(Modifier.height(4.dp))
                            // A kind with no fingering still gets a card with its name and label,
                            // just without a diagram.
                            if (f != null) ChordDiagram(f.def, left, baseFret = f.baseFret)
                        }
                    }
                    // An odd trailing kind gets an empty half, so the lone card
                    // keeps half the row's width.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        // Bottom padding so the last grid row or voicing row does not sit flush against the
        // frame's edge.
        Spacer(Modifier.height(16.dp))
    }
}

/** Enharmonic spelling of each black-key root, in both directions. */
private val ALIASES = mapOf(
    "C#" to "Db", "Db" to "C#", "D#" to "Eb", "Eb" to "D#", "F#" to "Gb",
    "Gb" to "F#", "G#" to "Ab", "Ab" to "G#", "A#" to "Bb", "Bb" to "A#",
)
