package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.content.Content
import com.welneria.guitarnoodle.engines.Planner
import com.welneria.guitarnoodle.engines.Stats
import com.welneria.guitarnoodle.health.ErrorCodes
import com.welneria.guitarnoodle.modules.Group
import com.welneria.guitarnoodle.modules.ModuleInfo
import com.welneria.guitarnoodle.modules.ModuleRegistry
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.Pill
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.color
import com.welneria.guitarnoodle.ui.theme.Tokens

/** Home: today's stats, the GO button for the next block of the plan, the plan itself and a mic prompt. */
@Composable
fun HomeTab(
    stats: Stats,
    plan: Planner.Plan,
    micGranted: Boolean,
    pad: PaddingValues,
    onGo: () -> Unit,
    onTile: (String) -> Unit,
    onGrantMic: () -> Unit,
) {
    TabPage("Today", stats, pad) {
        // Most drills listen, so a missing permission is said up front rather than at the first drill.
        if (!micGranted) {
            ErrorCard(ErrorCodes.MIC_DENIED)
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Allow mic", Modifier.fillMaxWidth(), Tokens.teal, onClick = onGrantMic)
            Spacer(Modifier.height(12.dp))
        }
        Card(Modifier.testTag("go_card")) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(plan.goLabel, color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(plan.sub, color = Tokens.muted, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = onGo,
                    modifier = Modifier.size(140.dp).testTag("go"),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Tokens.amber, contentColor = Tokens.bg),
                ) {
                    Text(text = "GO", fontSize = 40.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Today's plan", color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        plan.blocks.forEach { b ->
            val m = b.module
            Tile(
                title = b.pillar.label + ": " + (m?.title ?: "nothing ready yet"),
                sub = if (b.done) "Done \u2713 \u00b7 ${b.minutesDone} min" else "${b.minutesDone}/${Planner.BLOCK_MIN} min",
                color = b.pillar.color(),
                tag = "block:" + b.pillar.name,
                onClick = m?.let { { onTile(it.route) } },
            )
        }
        // The ghost is last week's self: minutes by the same weekday.
        val g = stats.ghost
        Text(
            "This week ${g.thisWeekMin} min \u00b7 last week by today ${g.ghostSameDayMin} min" +
                if (g.ahead) " \u2014 ahead" else if (g.tied) " \u2014 level" else " \u2014 behind",
            color = Tokens.muted, fontSize = 12.sp, modifier = Modifier.testTag("ghost"),
        )
    }
}

/** Learn: the four pillars' lessons and the review cards that are due. */
@Composable
fun LearnTab(
    stats: Stats,
    content: Content?,
    lessonIds: Set<String>,
    dueCount: Int,
    pad: PaddingValues,
    onOpen: (String) -> Unit,
) {
    TabPage("Learn", stats, pad) {
        Card(Modifier.testTag("review_card")) {
            Text("Review", color = Tokens.knowledge, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                if (dueCount == 0) "No cards due. Finish a lesson to add some." else "$dueCount card${if (dueCount == 1) "" else "s"} due",
                color = Tokens.text, fontSize = 15.sp,
            )
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Review cards", Modifier.fillMaxWidth(), Tokens.knowledge) { onOpen("review") }
        }
        Spacer(Modifier.height(12.dp))
        if (content == null) {
            ErrorCard(contentError)
            return@TabPage
        }
        Pillar.entries.forEach { p ->
            val lessons = content.lessonsFor(p)
            // A lesson counts as done once it has review cards, as on the lesson list.
            val done = lessons.count { it.id in lessonIds }
            Tile(
                title = p.label,
                sub = "${p.blurb} \u00b7 $done/${lessons.size} lessons",
                color = p.color(),
                tag = "pillar:" + p.name,
                onClick = { onOpen("lessons/" + p.name) },
            )
        }
    }
}

/** Practice: every drill, ready ones first, in sections by pillar. */
@Composable
fun PracticeTab(stats: Stats, pad: PaddingValues, onOpen: (String) -> Unit) {
    val modules = ModuleRegistry.all.filter { Group.Practice in it.groups }.sortedWith(PracticeReadyComparator())
    // One section per pillar that has drills, holding the drills' ids in their sorted order.
    val sections = Pillar.entries.map { p -> Practice(p.name, modules.filter { it.pillar == p }.map { it.id }, p.label) }
        .filter { it.names.isNotEmpty() }
    TabPage("Practice", stats, pad) {
        sections.forEach { s ->
            Text(s.title, color = Tokens.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            s.names.forEach { id -> ModuleTile(modules.first { it.id == id }, onOpen) }
        }
    }
}

/** Tools: the tuner, metronome and reference screens, ready ones first. */
@Composable
fun ToolsTab(stats: Stats, pad: PaddingValues, onOpen: (String) -> Unit) {
    val modules = ModuleRegistry.all.filter { Group.Tool in it.groups }.sortedWith(ToolsReadyComparator())
    TabPage("Tools", stats, pad) {
        modules.forEach { ModuleTile(it, onOpen) }
    }
}

/** Me: XP, level and streak, and the links to progress, settings and the other screens. */
@Composable
fun MeTab(stats: Stats, version: String, latencyMs: Float, pad: PaddingValues, onNav: (String) -> Unit) {
    TabPage("Me", stats, pad) {
        Card(Modifier.testTag("me_stats")) {
            Text("Level ${stats.level}", color = Tokens.amber, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text("${stats.xp} XP \u00b7 ${stats.xpToNext} XP to level ${stats.level + 1}", color = Tokens.text, fontSize = 14.sp)
            Text(
                "Streak ${stats.streak} day${if (stats.streak == 1) "" else "s"} \u00b7 ${stats.freezes} freeze${if (stats.freezes == 1) "" else "s"}",
                color = Tokens.text, fontSize = 14.sp,
            )
            Text("${stats.totalMinutes} min in ${stats.sessions} session${if (stats.sessions == 1) "" else "s"}", color = Tokens.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Tile("Progress", "Weekly report, skills and the last 12 weeks", Tokens.amber, "me:progress") { onNav("progress") }
        Tile("Songs", "The song library and your imports", Tokens.repertoire, "me:songs") { onNav("songs") }
        Tile("Learning songs", "Songs you are learning by ear or from a chord page", Tokens.repertoire, "me:learning") { onNav("learning") }
        Tile("Jammer", "A backing band to play along with", Tokens.repertoire, "me:jammer") { onNav("jammer") }
        Tile("Recorder", "Record yourself and listen back", Tokens.technique, "me:recorder") { onNav("recorder") }
        // A latency of 0 means the delay test has not been run yet.
        Tile("Mic setup", if (latencyMs > 0f) "Delay ${latencyMs.toInt()} ms" else "Not measured yet", Tokens.knowledge, "me:calibrate") { onNav("calibrate") }
        Tile("Laptop companion", "Connect the laptop that does the heavy lifting", Tokens.teal, "me:companion") { onNav("companion") }
        Tile("AI coach", "Ask what to practise next", Tokens.teal, "me:coach") { onNav("coach") }
        Tile("Status", "Check the mic, audio and storage", Tokens.muted, "me:status") { onNav("status") }
        Spacer(Modifier.height(8.dp))
        Text("GuitarNoodle $version", color = Tokens.muted, fontSize = 12.sp, modifier = Modifier.testTag("version"))
    }
}

/** The page of a tab: its title and stats line over a scrolling column, inside the scaffold's padding. */
@Composable
private fun TabPage(title: String, stats: Stats, pad: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(title, color = Tokens.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp).testTag("stats")) {
            Pill("${stats.minutesToday} min today", Tokens.teal)
            Pill("\uD83D\uDD25 ${stats.streak}", Tokens.coral)
            Pill("Lv ${stats.level}", Tokens.amber)
        }
        content()
    }
}

/** A module as a tile; a planned one shows its phase and does not open. */
@Composable
private fun ModuleTile(m: ModuleInfo, onOpen: (String) -> Unit) {
    Tile(
        title = m.emoji + "  " + m.title,
        sub = m.phase?.let { "Coming in $it" } ?: m.blurb,
        color = m.pillar?.color() ?: Tokens.teal,
        tag = "module:" + m.id,
        onClick = if (m.ready) ({ onOpen(m.route) }) else null,
    )
}

/** A tappable row with a colour dot, a title and a line below it; [onClick] null leaves it dimmed. */
@Composable
private fun Tile(title: String, sub: String, color: Color, tag: String, onClick: (() -> Unit)?) {
    val open = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Card(Modifier.testTag(tag).then(open)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(12.dp).background(if (onClick != null) color else Tokens.muted, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = if (onClick != null) Tokens.text else Tokens.muted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = Tokens.muted, fontSize = 12.sp)
            }
            if (onClick != null) Text("\u203A", color = Tokens.muted, fontSize = 22.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
}
