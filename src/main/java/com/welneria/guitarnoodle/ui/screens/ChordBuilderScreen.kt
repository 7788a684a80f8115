/*
 * Keeps the chosen root and a compact string of degree-to-semitone picks as saveable state, turns
 * the picks into Tones led by the root, and passes that set to ChordKinds.recognise. A recognised
 * kind becomes a ChordSpec, which names the chord and yields fingerings from ChordLookup with the
 * loaded content. An unrecognised stack still shows its spelled notes and formula. The SLOTS table
 * drives both the chip rows and the tone list, and toggle rewrites the whole pick string on each
 * tap.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.welneria.guitarnoodle.theory.Roots
import com.welneria.guitarnoodle.theory.Spelling
import com.welneria.guitarnoodle.theory.Tone
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ChordDiagram
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

/** One row of the builder: a scale degree and the ways it may be altered (semitones above the root). */
private class Slot(val degree: Int, val title: String, val choices: List<Pair<String, Int>>)

/** The stackable degrees; the root (1) always sounds. */
private val SLOTS = listOf(
    Slot(2, "2nd", listOf("2" to 2)),
    Slot(3, "3rd", listOf("b3" to 3, "3" to 4)),
    Slot(4, "4th", listOf("4" to 5)),
    Slot(5, "5th", listOf("b5" to 6, "5" to 7, "#5" to 8)),
    Slot(6, "6th", listOf("6" to 9)),
    Slot(7, "7th", listOf("bb7" to 9, "b7" to 10, "7" to 11)),
    Slot(9, "9th", listOf("b9" to 13, "9" to 14, "#9" to 15)),
    Slot(11, "11th", listOf("11" to 17)),
    Slot(13, "13th", listOf("13" to 21)),
)

/**
 * Chord builder: stack and alter tones on a root; the stack is named by [ChordKinds.recognise],
 * spelled by [Spelling], fingered by [ChordLookup], drawn and played.
 */
@Composable
fun ChordBuilderScreen(prefs: Prefs, onBack: () -> Unit) {
    /**
     * The loaded content feeds the fingering lookup and is also a remember key, so a different
     * content object recomputes the fingerings.
     */
    val content = ContentRepo.get(LocalContext.current)
    var root by rememberSaveable { mutableStateOf("C") }
    // Chosen semitones per degree, saved as "degree:semis" pairs; starts as a major triad.
    var picked by rememberSaveable { mutableStateOf("3:4,5:7") }
    // Stop whatever is ringing when the screen leaves the composition.
    DisposableEffect(Unit) { onDispose { ReferenceTone.stop() } }
    /**
     * Parses the saved pairs into a map from degree to semitones; "3:4,5:7" gives {3=4, 5=7}. When
     * every degree is cleared, the filter drops the lone empty piece and the map is empty.
     */
    val chosen = picked.split(",").filter { it.isNotEmpty() }
        .associate { it.substringBefore(":").toInt() to it.substringAfter(":").toInt() }
    /**
     * Tones follow SLOTS order, not the order of the saved string, with the root always first as
     * Tone(0, 1). The default picks give the root, then Tone(4, 3), then Tone(7, 5); a degree no
     * slot lists would be skipped.
     */
    val tones = listOf(Tone(0, 1)) + SLOTS.mapNotNull { s -> chosen[s.degree]?.let { Tone(it, s.degree) } }
    /**
     * recognise gets a set, so only which tones are present matters; null means the stack matched
     * no known kind.
     */
    val kind = ChordKinds.recognise(tones.toSet())
    val spec = kind?.let { ChordSpec(root, it) }
    /**
     * Keyed on root and the pick string rather than on spec, so the fingerings recompute when
     * either changes; with no spec the list is empty.
     */
    val fingerings = remember(root, picked, content) { spec?.let { ChordLookup.fingerings(it, content, 3) }.orEmpty() }

    // Toggles one choice: picking the chosen one again clears its degree.
    fun toggle(degree: Int, semis: Int) {
        // Tapping the chosen value removes its degree; tapping another value of the same degree
        // replaces it, since the map holds one value per degree. With 5:7 chosen, tapping #5 gives
        // 5:8, and tapping 5 again drops the fifth.
        val next = if (chosen[degree] == semis) chosen - degree else chosen + (degree to semis)
        // Sorting by degree keeps one canonical string for each stack, so the same stack always
        // gives the same remember key and saved state.
        picked = next.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" }
    }

    ScreenFrame("Chord builder", onBack) {
        Text("Start from a root, then add or alter tones. The builder names what you stacked, " +
            "spells it and finds a fingering. Tap a diagram to hear it.", color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Roots.ALL.forEach { r ->
                Box(Modifier.testTag("root:$r")) { Chip(r, selected = r == root, color = Tokens.amber) { root = r } }
            }
        }
        Spacer(Modifier.height(10.dp))
        // A chip is selected only when the map holds exactly its semitone value for that degree,
        // so at most one chip lights in each row.
        SLOTS.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(s.title, color = Tokens.muted, fontSize = 13.sp, modifier = Modifier.width(40.dp))
                s.choices.forEach { (label, semis) ->
                    Box(Modifier.testTag("tone:$label")) {
                        Chip(label, selected = chosen[s.degree] == semis, color = Tokens.repertoire) { toggle(s.degree, semis) }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(6.dp))

        Card(Modifier.testTag("built_info")) {
            // Without a recognised kind, the name falls back to a fixed line while the notes and
            // formula below still show the raw stack.
            Text(spec?.name ?: "No standard name", color = Tokens.amber, fontSize = 30.sp,
                fontWeight = FontWeight.Black, modifier = Modifier.testTag("built_name"))
            // This line appears only for a recognised kind, giving its label in lower case after
            // the root.
            kind?.let { Text("$root ${it.label.lowercase()}", color = Tokens.text, fontSize = 15.sp) }
            Spacer(Modifier.height(6.dp))
            // Each tone is spelled against the current root, in the same order as the tone list,
            // and the names are joined with two spaces.
            Text("Notes: ${tones.joinToString("  ") { Spelling.note(root, it) }}", color = Tokens.text,
                fontSize = 15.sp, modifier = Modifier.testTag("built_notes"))
            Text("Formula: ${Spelling.formula(tones)}", color = Tokens.muted, fontSize = 13.sp,
                modifier = Modifier.testTag("built_formula"))
        }
        Spacer(Modifier.height(10.dp))
        // The message shows only for a named chord that found no fingering; an unnamed stack has
        // no lookup to come back empty.
        if (spec != null && fingerings.isEmpty()) {
            Text("No comfortable fingering for this one.", color = Tokens.muted, fontSize = 13.sp)
        }
        // The fingering cards share the row equally through weight(1f), so each extra fingering
        // narrows every diagram.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Each card plays its own fingering's MIDI notes at the reference pitch from prefs,
            // and its diagram is drawn from that fingering's base fret in the preferred hand.
            fingerings.forEachIndexed { idx, f ->
                Card(modifier = Modifier.weight(1f).testTag("built_voicing:$idx")
                    .clickable { ReferenceTone.playMidis(f.midis, true, prefs.a4Hz) }) {
                    Text(f.label, color = Tokens.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    ChordDiagram(f.def, prefs.leftHanded, baseFret = f.baseFret)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
