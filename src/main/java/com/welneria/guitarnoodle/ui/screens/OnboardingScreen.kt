/*
 * Builds the onboarding screen, where the user picks a goal, a favourite genre and handedness, can
 * open mic setup or the skill check, and then finishes onboarding. Each choice is kept in local
 * Compose state seeded from Prefs. The same click handler writes it back to Prefs, so the screen
 * redraws at once and the value is stored with no separate save step. Navigation is handed to the
 * caller: onOpen gets a route string, either "calibrate" or "placement", and onDone runs only
 * after prefs.onboarded is set to true.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

/**
 * These strings are both the chip labels and the exact values written to prefs.goal and
 * prefs.genre; a stored value matching no entry leaves every chip unselected.
 */
private val goals = listOf("Play songs", "Learn theory", "Solo and improvise", "Just have fun")
private val genres = listOf("Rock", "Blues", "Folk / acoustic", "Pop", "Country", "Metal", "Jazz")

@OptIn(ExperimentalLayoutApi::class) // FlowRow is still experimental in this Compose version
@Composable
fun OnboardingScreen(prefs: Prefs, onOpen: (String) -> Unit, onDone: () -> Unit) {
    // remember has no keys, so these are seeded from prefs only when the composable first enters
    // composition; later changes to prefs made elsewhere are not picked up while it stays
    // composed.
    var goal by remember { mutableStateOf(prefs.goal) }
    var genre by remember { mutableStateOf(prefs.genre) }
    var leftHanded by remember { mutableStateOf(prefs.leftHanded) }

    ScreenFrame("Welcome") {
        Text("Let's set you up. It takes about a minute, and every step can be skipped.",
            color = Tokens.muted, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Card {
            Text(
                "5 lanes cover the whole craft: the fretboard, your ear, your fretting hand, playing in time, and songs you learn.",
                color = Tokens.text, fontSize = 14.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        Card {
            Text(text = "Test mode", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = "Every lesson is open and nothing is locked. Levels and progression get switched on later.", color = Tokens.text, fontSize = 14.sp)
        }

        Spacer(Modifier.height(12.dp))
        Card {
            Text("1 \u00b7 About you", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("What do you want most?", color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is plain string equality against the label. The handler sets local
                // state first so the chips recompose, then persists the same string.
                for (g in goals) Chip(g, goal == g, Tokens.ear) { goal = g; prefs.goal = g }
            }
            Spacer(Modifier.height(10.dp))
            Text("Favourite style", color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (g in genres) Chip(g, genre == g, Tokens.repertoire) { genre = g; prefs.genre = g }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("I play left-handed", color = Tokens.text, fontSize = 15.sp,
                    modifier = Modifier.weight(1f).clickable { leftHanded = !leftHanded; prefs.leftHanded = leftHanded })
                // The Switch callback receives the new checked value directly, so no negation is
                // needed here.
                Switch(leftHanded, { leftHanded = it; prefs.leftHanded = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = Tokens.amber))
            }
        }

        Spacer(Modifier.height(12.dp))
        Card {
            Text("2 \u00b7 Mic and delay setup", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("20 seconds so the tuner and drills hear you fairly.",
                color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // prefs.calibrated is read on each composition rather than held in remembered state,
            // so the label reflects whatever Prefs reports when the screen is next composed.
            PrimaryButton(if (prefs.calibrated) "Redo mic setup" else "Set up the mic",
                Modifier.fillMaxWidth(), Tokens.knowledge) { onOpen("calibrate") }
        }

        Spacer(Modifier.height(12.dp))
        Card {
            Text("3 \u00b7 Skill check", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("12 quick questions, some by ear, to estimate your level in each lane.",
                color = Tokens.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Take the skill check", Modifier.fillMaxWidth(), Tokens.ear) {
                onOpen("placement")
            }
        }

        Spacer(Modifier.height(16.dp))
        PrimaryButton("Start playing", Modifier.fillMaxWidth(), Tokens.amber) {
            // The flag is written before onDone so that anything onDone triggers already sees
            // onboarding as complete.
            prefs.onboarded = true
            onDone()
        }
        Spacer(Modifier.height(24.dp))
    }
}
