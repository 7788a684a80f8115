/*
 * Renders a pillar's lesson list and a single lesson's reader with Compose. Both screens load
 * lesson content through ContentRepo and collect the card table's observeAll flow as state, so the
 * screens update as soon as matching cards are stored: a lesson is checked off in the list and its
 * completion button is disabled in the reader. Opening a lesson only hands its id to the caller's
 * onOpenLesson callback. The reader writes cards itself by launching an insert in a coroutine
 * scope tied to the composition. When content or the lesson is missing, both screens show the
 * shared contentError card instead.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.content.Content
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.content.Lesson
import com.welneria.guitarnoodle.data.CardEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ChordDiagram
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.color
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.launch

/**
 * Shared error shown by both screens when ContentRepo returns null or the requested lesson id does
 * not resolve; the three strings go to AppError in order.
 */
val contentError = AppError(
    "CNT-001",
    "The lesson content couldn't be loaded.",
    "Open Status for details, then reinstall the latest version from Obtainium."
)

/**
 * A tappable card with a pillar-colored dot, the title, a level and minutes line, and a trailing
 * check or chevron; the 8 dp spacer after the card separates consecutive rows in the list.
 */
@Composable
fun LessonRow(lesson: Lesson, done: Boolean, onClick: () -> Unit) {
    Card(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(12.dp)
                    .background(lesson.pillarEnum.color(), androidx.compose.foundation.shape.CircleShape)
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column all remaining width, which keeps the trailing mark
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(lesson.title, color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Level ${lesson.level} · ${lesson.minutes} min",
                    color = Tokens.muted, fontSize = 12.sp
                )
            }
            Text(
                if (done) "✓" else "›",
                color = if (done) Tokens.teal else Tokens.muted,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    Spacer(Modifier.height(8.dp))
}

/** [LessonListScreen]: every lesson of one pillar, all open. */
@Composable
fun LessonListScreen(pillar: Pillar, onOpenLesson: (String) -> Unit, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val content = ContentRepo.get(LocalContext.current)
    // The cards already created — lessons with cards are checked off.
    val savedCards by app.db.cards().observeAll().collectAsState(emptyList())
    // A lesson counts as done if any saved card carries its lessonId, even when only some of its
    // cards exist; the reader uses the stricter all-cards test. Until the flow first emits, the
    // empty initial list marks nothing done.
    val doneLessons = savedCards.map { it.lessonId }.toSet()

    ScreenFrame(pillar.label + " lessons", onBack) {
        // Returning from the ScreenFrame lambda skips the blurb and the list, leaving only the
        // error card under the title.
        if (content == null) {
            ErrorCard(contentError)
            return@ScreenFrame
        }
        Text(
            "${pillar.blurb}. Everything is open. Start anywhere.",
            color = Tokens.muted,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(12.dp))
        // Rows appear in the order lessonsFor returns, and each row passes its own id to
        // onOpenLesson.
        for (lesson in content.lessonsFor(pillar)) {
            LessonRow(lesson, done = lesson.id in doneLessons) { onOpenLesson(lesson.id) }
        }
    }
}

/** [LessonScreen]: the lesson reader. Shows the chord diagram, steps, tool
 *  button, a written drill, and the completion button that creates the lesson's review cards. */
@Composable
fun LessonScreen(
    lessonId: String,
    prefs: Prefs,
    onOpenLesson: (String) -> Unit,
    onBack: () -> Unit,
    onOpenTool: (String) -> Unit = {}
) {
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val content = ContentRepo.get(LocalContext.current)
    val lesson = content?.lesson(lessonId)
    // Compose cancels this scope when the screen leaves composition, so an insert still running at
    // that point is cancelled with it.
    val scope = rememberCoroutineScope()
    // One live snapshot feeds both the added-checkmark and the "don't re-add"
    // guard; once all exist, the CTA is disabled.
    val cards = app.db.cards().observeAll().collectAsState(emptyList())

    // This early return comes before TrackSession, so a failed load never starts session tracking.
    if (content == null || lesson == null) {
        ScreenFrame("Lesson", onBack, { ErrorCard(contentError) })
        return
    }
    // Session tracking for this lesson's pillar.
    TrackSession("lessons_" + lesson.pillarEnum.name.lowercase(), lesson.pillarEnum)

    // Ids are derived from the lesson id and indexes 0 until cards.size; for example, three cards
    // give cardId(id, 0), (id, 1) and (id, 2). The same list feeds both the allAdded check and the
    // insert below, so the two always agree on which ids belong to the lesson.
    val lessonCardIds = List(lesson.cards.size) { Content.cardId(lesson.id, it) }
    // containsAll on an empty list is true, so a lesson with no cards shows "added (0)" and its
    // button is disabled from the start. Before the flow emits, any lesson with cards shows as not
    // added.
    val allAdded = cards.value.map { it.id }.toSet().containsAll(lessonCardIds)
    // The next lesson is the one after this in the pillar's list.
    val pillarLessons = content.lessonsFor(lesson.pillarEnum)
    // For pillar lessons [a, b, c], lesson b gives index 1 + 1 = 2, so next is c. Lesson c gives
    // index 3, getOrNull returns null, and no next button is shown. If the id were absent,
    // indexOfFirst would return -1, and next would be the first lesson.
    val next = pillarLessons.getOrNull(pillarLessons.indexOfFirst { it.id == lesson.id } + 1)

    ScreenFrame(lesson.title, onBack) {
        Text(
            "${lesson.pillarEnum.label} · Level ${lesson.level} · ${lesson.minutes} min",
            color = lesson.pillarEnum.color(),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        // The explanation card, and its spacer, appear only when lesson.why resolves to a node.
        content.node(lesson.why)?.let { node -> // why this works
            Card {
                Text(
                    "Why it works · ${node.title}",
                    color = Tokens.knowledge,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(node.rule, color = Tokens.text, fontSize = 15.sp)
                Spacer(Modifier.height(4.dp))
                Text("Listen for: ${node.sound}", color = Tokens.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
        }
        Text(lesson.intro, color = Tokens.text, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))

        // Both the chord id and its lookup must be non-null; an id with no matching chord drops
        // the whole card without error.
        lesson.chord?.let { chordId ->
            content.chord(chordId)?.let { chord ->
                Card {
                    Text(chord.name, color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("Notes: ${chord.notes.joinToString(" ")}", color = Tokens.muted, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    // Mirrors for left-handers.
                    ChordDiagram(
                        chord,
                        leftHanded = prefs.leftHanded,
                        modifier = Modifier.width(200.dp).align(Alignment.CenterHorizontally)
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }

        // Badges number the steps from 1, while steps are read by their 0-based index. Weight 1f
        // makes long step text wrap beside the badge instead of pushing it away.
        for (i in lesson.steps.indices) {
            Row(modifier = Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "${i + 1}",
                    color = Tokens.bg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(lesson.pillarEnum.color(), androidx.compose.foundation.shape.CircleShape)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
                Spacer(Modifier.width(10.dp))
                Text(lesson.steps[i], color = Tokens.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(12.dp))

        // The button appears only when the lesson names a tool. onOpenTool defaults to a no-op, so
        // a caller that omits it gets a button that does nothing.
        lesson.tool?.let { toolId ->
            PrimaryButton(
                "Open the tool",
                color = lesson.pillarEnum.color(),
                modifier = Modifier.testTag("lesson_tool"),
                onClick = { onOpenTool(toolId) }
            )
            Spacer(Modifier.height(12.dp))
        }

        // The drill block has an amber border with inner padding, which sets it apart from the
        // plain step text above.
        Column( // the drill block
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, Tokens.amber, RoundedCornerShape(20.dp))
                .padding(16.dp)
        ) {
            Text("Your drill", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(lesson.drill, color = Tokens.text, fontSize = 15.sp)
        }

        Spacer(Modifier.height(16.dp))
        // Completion button: adds this lesson's review cards. Not re-addable once all exist.
        PrimaryButton(
            if (allAdded) "Review cards added ✓ (${lessonCardIds.size})"
            else "Done: add ${lessonCardIds.size} cards to my reviews",
            color = if (allAdded) Tokens.teal else Tokens.amber,
            enabled = !allAdded,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The click builds a fresh entity for every lesson card id, including any already
            // stored when only some exist; whether those are kept or replaced is decided by the
            // DAO's insertAll. The button turns disabled once the observed flow re-emits with the
            // new ids.
            scope.launch { // DB write off the click
                // One timestamp is read and shared across the batch, so every card of the lesson
                // starts from the same moment.
                val now = AppClock.now()
                app.db.cards().insertAll(lessonCardIds.map { CardEntity.fresh(it, lesson.id, now) })
            }
        }

        // The next-lesson button is shown only when a later lesson exists in the same pillar; it
        // navigates through onOpenLesson just like a list row.
        if (next != null) {
            Spacer(Modifier.height(10.dp))
            PrimaryButton(
                "Next lesson: ${next.title}",
                color = Tokens.knowledge,
                modifier = Modifier.fillMaxWidth()
            ) { onOpenLesson(next.id) }
        }
        Spacer(Modifier.height(24.dp))
    }
}
